/*
 * Loads a sponsorship ad, either app-wide or branded for one channel, into an off-screen WebView,
 * keeps the finished view per fragment and type, and drives impression, click and close tracking
 * for it. showSponsorShip makes the given callback the single active one through
 * setCallbackInternal, then doSponsorship creates a WebView and loads an empty data page; when
 * that page finishes, the banner URL for the current orientation is loaded into the same view.
 * When the banner page finishes, a ShowableSponsorShipInfo is filed under the fragment and the
 * active callback is told that type is ready. getAdForFragment hands each ready info out once,
 * tracks its impression and records it in mCloseInfo, so its close is tracked later by
 * removeCallback or by the auto-skip timer. mWebViewRef points at no more than one WebView, and
 * every new request destroys the previous one first.
 */
package tv.privotia.android.api.ads.sponsorship;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.R;
import tv.privotia.android.core.data.config.RemoteConfig;
import tv.privotia.android.gui.App;
import tv.privotia.android.gui.BrowserUtil;
import tv.privotia.android.gui.webview.WebViewHelper;

public class SponsorShipAdManager {

    /**
     * The lint suppression covers this process-wide instance, which holds mCallback strongly, and
     * through it possibly an Activity, for as long as the class stays loaded.
     */
    @SuppressLint("StaticFieldLeak")
    public static final SponsorShipAdManager ourInstance = new SponsorShipAdManager();

    public static SponsorShipAdManager getInstance() {
        return ourInstance;
    }

    /**
     * getActivity must return non-null for a load to start; onSponsorShipReady fires once a banner
     * page has finished; onSponsorShipStop receives the closed info, or null when no ad can be
     * shown; save and remove keep the displayed info so removeCallback can find it again in
     * mCloseInfo.
     */
    public static interface SponsorShipAdCallback{
        public Activity getActivity();
        public void onSponsorShipReady(Type returnType);
        /**
         * Returning true from the auto-skip path makes the manager also call
         * removeShowableSponsorShipInfo.
         */
        public boolean onSponsorShipStop(ShowableSponsorShipInfo info);
        public void saveShowableSponsorShipInfo(ShowableSponsorShipInfo info);
        public ShowableSponsorShipInfo removeShowableSponsorShipInfo();
    }

    /**
     * Keys the per-fragment ad map, so a fragment holds at most one ready ad per type.
     */
    public enum Type {
        AppSponsorShip,
        BrandedChannel,
        None
    }

    /**
     * Tracking data copied out of a SponsorShip when its banner finished loading, so impression
     * and close tracking can still run later; width and height stay 0 because the constructor does
     * not set them.
     */
    public static class ShowableSponsorShipInfo{
        /**
         * Held weakly so a stored info does not keep its WebView alive; getView returns null once
         * the view has been collected.
         */
        public WeakReference<View> wr_view;
        public boolean isResponsive;
        public Type type;
        public String entryId;
        public String slotId;
        public int cdefId;
        public String[] impressionTracking;
        public String[] closeTracking;
        /**
         * In seconds; getAdForFragment multiplies it by 1000 before scheduling the automatic
         * close.
         */
        public long autoSkip;
        public int width = 0;
        public int height = 0;
        public ShowableSponsorShipInfo(WebView view, SponsorShip sponsorShip) {
            wr_view = new WeakReference<View>(view);
            isResponsive = sponsorShip.isResponsive();
            type = sponsorShip.getType();
            entryId = sponsorShip.getEntryId();
            slotId = sponsorShip.getSlotId();
            cdefId = sponsorShip.getCdefId();
            impressionTracking = sponsorShip.getTrackOpenUrls();
            closeTracking = sponsorShip.getTrackCloseUrls();
            autoSkip = sponsorShip.getAutoSkipSec();
        }

        public View getView(){
            if (wr_view != null){
                return wr_view.get();
            }
            return null;
        }
    }

    /**
     * Ready ads per fragment and type; weak keys let entries disappear once a fragment is
     * collected, and every access here synchronizes on the map itself.
     */
    public final WeakHashMap<Fragment, HashMap<Type, ShowableSponsorShipInfo>> mAdsForFragments = new WeakHashMap<Fragment, HashMap<Type, ShowableSponsorShipInfo>>();
    /**
     * Bound to the main looper; runs the delayed auto-skip closes.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only one callback is active at a time: set by setCallbackInternal, cleared by removeCallback
     * and compared in isCallbackActive.
     */
    public SponsorShipAdCallback mCallback;
    /**
     * The ad currently shown per fragment, waiting for its close to be tracked; removing an entry
     * marks that close as handled, so removeCallback and the auto-skip runnable never both track
     * the same close.
     */
    public final WeakHashMap<Fragment, ShowableSponsorShipInfo> mCloseInfo = new WeakHashMap<Fragment, ShowableSponsorShipInfo>();
    /**
     * After destroying a view the field is replaced by an empty reference, so later get() calls
     * return null instead of a destroyed view.
     */
    public WeakReference<WebView> mWebViewRef = new WeakReference<WebView>(null);


    private SponsorShip getAppSponsorShip(){
        return SponsorshipManger.getInstance().getAppSponsorShip();
    }
    private SponsorShip getBrandedChannel(String channelId){
        return SponsorshipManger.getInstance().getBrandedChannel(channelId);
    }

    /**
     * Returns null once loading has started, with readiness reported later through
     * onSponsorShipReady, or a ValidateResult saying why it stopped: ActivityIsNull, or any
     * non-Success state from prepareAd.
     */
    private synchronized SponsorShip.ValidateResult doSponsorship(final SponsorShipAdCallback callback, final Fragment fragment, final SponsorShip sponsorShip){
        // The old view is destroyed before the checks, so even a request that fails here clears
        // it.
        WebView webView_old = mWebViewRef.get();
        if (webView_old != null){
            webView_old.destroy();
            mWebViewRef = new WeakReference<WebView>(null);
        }

        final Activity activity = callback.getActivity();
        if (activity == null) {
            return new SponsorShip.ValidateResult(SponsorShip.ValidateState.ActivityIsNull, "callback.getActivity == null");
        }

        SponsorShip.ValidateResult result = sponsorShip.prepareAd();
        if (result.mState != SponsorShip.ValidateState.Success) {
            return result;
        }

        // The WebView is built on the application context; activity and fragment reach the
        // callbacks only through weak references, so a closed screen makes them return early.
        WebView webView = new WebView(App.getInstance().getApplicationContext());
        mWebViewRef = new WeakReference<WebView>(webView);
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
        final WeakReference<Fragment> fragmentRef = new WeakReference<Fragment>(fragment);

        WebViewHelper.setupWebView(webView, callback.getActivity(), new WebViewHelper.WebViewCallback(){
            private boolean isOnLoadResourceCalled = true;

            // Runs twice per request: first for the blank data page loaded at the end of
            // doSponsorship, then for the banner itself.
            @Override
            public void onPageFinished(WebView webView, String url) {
                Activity activity = activityRef.get();
                Fragment fragment = fragmentRef.get();
                if (activity == null || fragment == null){
                    return;
                }
                // The initial empty data page is loaded first, then the banner is loaded into the same view
                if (url.startsWith("data:")) {
                    // Loads through the view currently in mWebViewRef; if it was destroyed and
                    // cleared in the meantime, no banner is loaded.
                    WebView webView_old = mWebViewRef.get();
                    if (sponsorShip.canShow() && webView_old != null) {
                        // ORIENTATION_PORTRAIT selects getBannerUrl(true); landscape or an
                        // undefined orientation selects getBannerUrl(false).
                        int orientation = activity.getResources().getConfiguration().orientation;
                        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                            webView_old.loadUrl(sponsorShip.getBannerUrl(true));
                        } else {
                            webView_old.loadUrl(sponsorShip.getBannerUrl(false));
                        }
                    }
                    return;
                }
                // With no active callback, for example after removeCallback, the finished banner
                // is neither stored nor announced.
                if (mCallback != null) {
                    if (isOnLoadResourceCalled ) {
                        HashMap<Type, ShowableSponsorShipInfo> ads;
                        synchronized (mAdsForFragments){
                            ads = mAdsForFragments.get(fragment);
                            if (ads == null){
                                ads = new HashMap<Type, ShowableSponsorShipInfo>();
                                mAdsForFragments.put(fragment, ads);
                            }
                            // A newer ready ad of the same type replaces the earlier one for this
                            // fragment.
                            ads.put(sponsorShip.getType(), new ShowableSponsorShipInfo(webView, sponsorShip));
                        }
                        mCallback.onSponsorShipReady(sponsorShip.getType());
                    } else {
                        webView.destroy();
                    }
                }
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {

            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, Uri uri) {
                String url = uri.toString();
                Activity activity = activityRef.get();
                if (activity == null ){
                    return false;
                }
                SponsorShip.LandingPageInfo[] landingPages = sponsorShip.getLandingPages();
                for (SponsorShip.LandingPageInfo page : landingPages){
                    // The length check keeps substring from failing on URLs shorter than the root
                    // plus its separator.
                    boolean withRootUrl = sponsorShip.getRootUrl().length() + 1 <= url.length() && url.substring(sponsorShip.getRootUrl().length() + 1).equals(page.url);
                    boolean withoutRootUrl = url.startsWith(page.url);
                    // Landing pages starting with "http" are opened as given; all others are
                    // resolved against the root URL below.
                    boolean viaHttp = page.url.startsWith("http");
                    if (!withRootUrl && !withoutRootUrl){
                        continue;
                    }
                    // The click is tracked before any navigation; a type of None tracks nothing.
                    switch (sponsorShip.getType()) {
                        case AppSponsorShip:
                            SponsorShipTrackingHelper.getInstance().trackAppSponsorShipClicked(sponsorShip.getEntryId(), sponsorShip.getCdefId(), url, page.track_click_urls);
                            break;
                        case BrandedChannel:
                            SponsorShipTrackingHelper.getInstance().trackBrandedChannelClicked(sponsorShip.getEntryId(), sponsorShip.getCdefId(), sponsorShip.getSlotId(), url, page.track_click_urls);
                            break;
                    }
                    if (viaHttp) {
                        Uri uri1 = Uri.parse(page.url);
                        // External pages go to the system ACTION_VIEW handler; otherwise the
                        // in-app browser gets the landing pages in its bundle so
                        // checkAndTrackLandingPage can track clicks made inside it.
                        if(sponsorShip.isShowLandingPageExtern()) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri1));
                            return true;
                        } else {
                            Intent intent = new Intent(activity, AppConfiguration.getInstance().getBrowserActivityClass());
                            Bundle b = new Bundle();
                            b.putString(BrowserUtil.URL, page.url);
                            b.putString(BrowserUtil.TITLE, activity.getString(R.string.advertising_title));
                            addLandingPagesToBrowserBundle(sponsorShip, b);
                            intent.putExtras(b);
                            activity.startActivity(intent);
                            return true;
                        }
                    }

                    Intent intent = new Intent(activity, AppConfiguration.getInstance().getBrowserActivityClass());
                    Bundle b = new Bundle();
                    b.putString(BrowserUtil.URL, sponsorShip.getRootUrl() + "/" + page.url);
                    b.putString(BrowserUtil.TITLE, activity.getString(R.string.advertising_title));
                    addLandingPagesToBrowserBundle(sponsorShip, b);
                    intent.putExtras(b);
                    // Local file URLs start the browser directly; any other URL is handed to
                    // BrowserUtil together with the original uri.
                    if (url.startsWith("file:///")) {
                        activity.startActivity(intent);
                    } else {
                        BrowserUtil.handleShouldOverrideUrlLoading(activity, null, intent, uri, false);
                    }
                    // The first matching landing page decides the outcome; later pages are not
                    // checked, and a URL matching none returns false below.
                    return true;
                }
                return false;
            }

            @Override
            public void onLoadResource(WebView webView, String url) {
            }
        });

        // Returning null here tells showSponsorShip's caller that loading has begun rather than
        // failed.
        webView.loadData("<html></html>", "text/html", null);
        return null;
    }

    /**
     * Page URLs go in order under LANDING_PAGE_TRACKING_URLS, and each page's click-tracking URLs
     * under LANDING_PAGES + "_" + index, so position i in the array pairs with key "_i". An empty
     * list writes nothing, so checkAndTrackLandingPage returns false for that bundle. AD_TYPE 2
     * marks an app sponsorship and 3 a branded channel.
     */
    private void addLandingPagesToBrowserBundle(SponsorShip sponsorShip, Bundle b) {
        if(sponsorShip.getLandingPages().length == 0) {
            return;
        }
        String[] tmp_urls = new String[sponsorShip.getLandingPages().length];

        int i = 0;
        for(SponsorShip.LandingPageInfo info: sponsorShip.getLandingPages()) {
            tmp_urls[i] = info.url;
            b.putStringArray(BrowserUtil.LANDING_PAGES + "_" + i, info.track_click_urls);
            i ++;
        }
        b.putStringArray(BrowserUtil.LANDING_PAGE_TRACKING_URLS, tmp_urls);
        b.putString(BrowserUtil.ROOT_URL, sponsorShip.getRootUrl());
        switch (sponsorShip.getType()){
            case AppSponsorShip:
                b.putInt(BrowserUtil.AD_TYPE, 2);
                break;
            case BrandedChannel:
                b.putInt(BrowserUtil.AD_TYPE, 3);
                break;
        }
        b.putInt(BrowserUtil.CDEF_ID, sponsorShip.getCdefId());
        b.putString(BrowserUtil.SLOT_ID, sponsorShip.getSlotId());
        b.putString(BrowserUtil.ENTRY_ID, sponsorShip.getEntryId());
    }

    /**
     * Used with the bundle built by addLandingPagesToBrowserBundle: returns false when the root
     * URL, page list or cdefId (-1 means absent) is missing; otherwise applies the same matching
     * rules as shouldOverrideUrlLoading and returns true on the first match. A match without a
     * stored tracking array, or with an AD_TYPE other than 2 or 3, returns true without tracking.
     */
    public static boolean checkAndTrackLandingPage(Bundle b, String trackedurl) {
        if(b == null) {
            return false;
        }

        String rootUrl = b.getString(BrowserUtil.ROOT_URL, null);
        if(rootUrl == null) {
            return false;
        }

        String[] urls = b.getStringArray(BrowserUtil.LANDING_PAGE_TRACKING_URLS);
        if(urls == null) {
            return false;
        }

        int cdefId = b.getInt(BrowserUtil.CDEF_ID, -1);
        if(cdefId == -1) {
            return false;
        }

        String slotId = b.getString(BrowserUtil.SLOT_ID, null);
        // i follows the position in urls so it lines up with the "_i" keys written when the bundle
        // was built.
        int i = 0;
        for(String url: urls) {
            boolean withRootUrl = rootUrl.length() + 1 <= trackedurl.length() && trackedurl.substring(rootUrl.length() + 1).equals(url);
            boolean withoutRootUrl = trackedurl.startsWith(url);

            if (withRootUrl || withoutRootUrl){
                String[] tmp = b.getStringArray(BrowserUtil.LANDING_PAGES + "_" + i);
                if (tmp == null) {
                    return true;
                }
                switch (b.getInt(BrowserUtil.AD_TYPE, 0)) {
                    case 2:
                        SponsorShipTrackingHelper.getInstance().trackAppSponsorShipClicked(b.getString(BrowserUtil.ENTRY_ID), cdefId, trackedurl, tmp);
                        break;
                    case 3:
                        SponsorShipTrackingHelper.getInstance().trackBrandedChannelClicked(b.getString(BrowserUtil.ENTRY_ID), cdefId, slotId, trackedurl, tmp);
                        break;
                }
                return true;
            }
            i++;
        }
        return false;
    }

    /**
     * Clears the active callback whichever callback is passed, then takes that callback's
     * displayed info and looks for the fragment whose mCloseInfo entry is that very instance
     * (identity compare); only when one is found is its close tracked, and removing it first stops
     * the auto-skip runnable from tracking it again.
     */
    public void removeCallback(SponsorShipAdCallback callback) {
        mCallback = null;
        ShowableSponsorShipInfo info = callback.removeShowableSponsorShipInfo();
        if(info == null) {
            return;
        }
        Fragment f = null;
        // A linear scan, since the map is keyed by fragment, not by info.
        for(Fragment fr: mCloseInfo.keySet()) {
            ShowableSponsorShipInfo ssi = mCloseInfo.get(fr);
            if(ssi == info) {
                f = fr;
                break;
            }
        }
        if(f != null) {
            onCloseAd(mCloseInfo.remove(f));
        }
    }

    /**
     * A null info, or a type of None, tracks nothing.
     */
    private void onCloseAd(ShowableSponsorShipInfo info) {
        if(info == null) {
            return;
        }
        switch (info.type) {
            case AppSponsorShip:
                SponsorShipTrackingHelper.getInstance().trackAppSponsorShipClose(info.entryId, info.cdefId, info.closeTracking);
                break;
            case BrandedChannel:
                SponsorShipTrackingHelper.getInstance().trackBrandedChannelClose(info.entryId, info.cdefId, info.closeTracking);
                break;
        }
    }

    /**
     * Returns only a sponsorship that is already prepared: a null channel_id asks for the app
     * sponsorship, anything else for that channel's branded ad. NotPrepared starts background
     * preparation and returns null so a later call can succeed; other states also return null. The
     * SponsorshipManger lookups record the ad as shown even when this method then returns null.
     */
    public SponsorShip getSponsorShip(String channel_id) {
        if(!RemoteConfig.getInstance().isShowDisplayAds()) {
            return null;
        }
        SponsorShip ship;
        if (channel_id == null) {
            ship = getAppSponsorShip();
            if(ship != null) {
                SponsorShip.ValidateState state = ship.isPrepared().mState;
                if (state == SponsorShip.ValidateState.Success){
                    return ship;
                } else if(state == SponsorShip.ValidateState.NotPrepared) {
                    ship.prepareInBackground();
                }
            }
        } else {
            ship = getBrandedChannel(channel_id);
            if(ship != null) {
                SponsorShip.ValidateState state = ship.isPrepared().mState;
                if (state == SponsorShip.ValidateState.Success){
                    return ship;
                } else if(state == SponsorShip.ValidateState.NotPrepared) {
                    ship.prepareInBackground();
                }
            }
        }
        return null;
    }

    /**
     * Refuses when there is no sponsorship or this callback is already active; a pending WebView
     * is destroyed even if display ads then turn out to be disabled, and only a successful call
     * replaces mCallback.
     */
    private boolean setCallbackInternal(SponsorShipAdCallback callback, SponsorShip sponsorShip){
        if (sponsorShip == null || isCallbackActive(callback)) {
            return false;
        }
        WebView webView_old = mWebViewRef.get();
        if (webView_old != null) {
            webView_old.destroy();
            mWebViewRef = new WeakReference<WebView>(null);
        }

        if(!RemoteConfig.getInstance().isShowDisplayAds()){
            return false;
        }
        mCallback = callback;
        return true;
    }

    public void showErrorDlg(Activity activity, SponsorShip.ValidateResult result) {
    }

    /**
     * The types in disabledTypes are tried in list order and the first ready ad found is removed,
     * so each ad is handed out once. Example: [BrandedChannel, AppSponsorShip] with only an app ad
     * ready gives null for the first type and the app ad for the second.
     */
    public ShowableSponsorShipInfo getAdForFragment(Fragment fragment, List<Type> disabledTypes){
        ShowableSponsorShipInfo showableSponsorShipInfo = null;
        synchronized (mAdsForFragments){
            HashMap<Type, ShowableSponsorShipInfo> ads = mAdsForFragments.get(fragment);
            // Works on a copy so that removing from the front leaves the caller's list untouched.
            ArrayList<Type> types = new ArrayList<Type>(disabledTypes);
            while (ads != null && showableSponsorShipInfo == null && types.size() > 0){
                showableSponsorShipInfo = ads.remove(types.remove(0));
            }
        }
        // A handed-out ad is saved with the callback, has its impression tracked and is recorded
        // for its later close.
        if (showableSponsorShipInfo != null){
            if (mCallback != null) {
                mCallback.saveShowableSponsorShipInfo(showableSponsorShipInfo);
            }
            switch (showableSponsorShipInfo.type) {
                case AppSponsorShip:
                    SponsorShipTrackingHelper.getInstance().trackAppSponsorShipImpression(showableSponsorShipInfo.entryId, showableSponsorShipInfo.cdefId, showableSponsorShipInfo.impressionTracking);
                    break;
                case BrandedChannel:
                    SponsorShipTrackingHelper.getInstance().trackBrandedChannelImpression(showableSponsorShipInfo.entryId, showableSponsorShipInfo.cdefId, showableSponsorShipInfo.slotId, showableSponsorShipInfo.impressionTracking);
                    break;
            }
            mCloseInfo.put(fragment, showableSponsorShipInfo);
            // Ads without a slot are closed automatically after autoSkip seconds
            if (showableSponsorShipInfo.slotId == null || showableSponsorShipInfo.slotId.trim().length() == 0) {
                // Example: autoSkip 5 posts the close 5000 ms later; 0 runs it as soon as the main
                // looper gets to it.
                long skip = showableSponsorShipInfo.autoSkip;
                final WeakReference<Fragment> fragmentRef = new WeakReference<Fragment>(fragment);
                handler.postDelayed(new Runnable() {
                    public void run() {
                        Fragment fragment = fragmentRef.get();
                        if (fragment != null) {
                            // A missing entry means the close was already handled, so nothing is
                            // tracked twice.
                            ShowableSponsorShipInfo skipped = mCloseInfo.remove(fragment);
                            if(skipped != null) {
                                onCloseAd(skipped);
                                if(mCallback != null) {
                                    // When onSponsorShipStop returns true, the callback is also
                                    // told to drop its saved info.
                                    if(mCallback.onSponsorShipStop(skipped)) {
                                        mCallback.removeShowableSponsorShipInfo();
                                    }
                                }
                            }
                        }
                    }
                }, skip * 1000);
            }
        }
        return showableSponsorShipInfo;
    }

    /**
     * Drops any pending close without tracking it and reports a null info to the active callback.
     */
    public void onCanNotShowSponsorShip(Fragment fragment){
        mCloseInfo.remove(fragment);
        if (mCallback != null){
            mCallback.onSponsorShipStop(null);
        }
    }

    /**
     * Compares with equals; a null callback is never active.
     */
    public boolean isCallbackActive(SponsorShipAdCallback callback){
        return callback != null && callback.equals(mCallback);
    }

    /**
     * Entry point: null means either that the request was refused (no sponsorship, callback
     * already active, or display ads off) or that loading has started; a non-null result is the
     * reason doSponsorship stopped.
     */
    public SponsorShip.ValidateResult showSponsorShip(SponsorShipAdCallback callback, Fragment fragment, SponsorShip sponsorShip) {
        if (setCallbackInternal(callback, sponsorShip)){
            return doSponsorship(callback, fragment, sponsorShip);
        }
        return null;
    }
}
