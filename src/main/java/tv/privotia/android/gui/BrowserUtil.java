/*
 * Holds string keys for browser screen data and routes a URL that a WebView is about to load. Deep
 * links go to DeepLinkManager, and store links go to an external activity, with a message box when
 * none can open them. Other URLs stay in the WebView or go to the caller's intent. The finish flag
 * closes the calling activity only when the URL was handed away from it.
 */
package tv.privotia.android.gui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import tv.privotia.android.api.links.DeepLinkManager;
import tv.privotia.android.gui.util.CantOpenUrlIntentHelper;

public class BrowserUtil {
    public static String TITLE = "browser_activity_title";
    public static String URL = "browser_activity_url";
    public static String AD_TYPE = "browser_ad_type";
    public static String ENTRY_ID = "browser_entry_id";
    public static String CDEF_ID = "browser_cdef_id";
    public static String SLOT_ID = "browser_slot_id";
    public static String LANDING_PAGES = "browser_landing_pages";
    public static String LANDING_PAGE_TRACKING_URLS = "browser_landing_pages_tracking_urls";
    public static String ROOT_URL = "browser_root_url";

    /**
     * Checked in order: privotia scheme, market scheme, Play Store host, the WebView, then the
     * given intent. Always returns true, so the caller treats the URL as handled.
     */
    public static boolean handleShouldOverrideUrlLoading(Activity activity, WebView webView, Intent intent, Uri uri, boolean finish) {
        // getScheme is null for a URI without a scheme; the constant-first equals calls then
        // return false without throwing.
        String scheme = uri.getScheme();
        if ("privotia".equals(scheme)) {
            DeepLinkManager.parseLinkAndStartActivity(activity, uri.toString(), false);
            // Finishes only after the deep link has been dispatched.
            if (finish) {
                activity.finish();
            }
        } else if ("market".equals(scheme)) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                if (finish) {
                    activity.finish();
                }
            } catch (ActivityNotFoundException e) {
                CantOpenUrlIntentHelper.showMessageBoxMarket(activity, uri.toString());
            }
        } else if ("play.google.com".equals(uri.getHost())) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                if (finish) {
                    activity.finish();
                }
            } catch (ActivityNotFoundException e) {
                CantOpenUrlIntentHelper.showMessageBoxMarket(activity, uri.toString());
            }
        } else if (webView != null) {
            // The URL loads inside the current WebView, and finish is ignored in this branch.
            webView.loadUrl(uri.toString());
        } else {
            // The caller's intent is used only in this branch, and finish applies as in the store
            // branches.
            activity.startActivity(intent);
            if (finish) {
                activity.finish();
            }
        }
        return true;
    }

}
