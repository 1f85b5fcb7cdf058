/*
 * Applies a shared set of WebView settings and installs a WebViewClient that forwards events to an
 * optional WebViewCallback. The settings cover JavaScript, wide viewport, DOM storage and
 * databases, plus cookie, mixed-content, render and database-path choices that depend on the API
 * level. Both navigation overloads converge on one Uri-based handler. Without a callback, the
 * client loads the URL itself in the same view.
 */
package tv.privotia.android.gui.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewHelper {

    /**
     * Appended to the parent of the app's files directory to form the database path on older API
     * levels.
     */
    public static final String DATABASES_SUB_FOLDER = "/databases";

    @SuppressLint("SetJavaScriptEnabled")
    public static void setupWebView(WebView webView, Context context, final WebViewCallback callback) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // setAcceptThirdPartyCookies and setMixedContentMode exist only from Lollipop (API 21), so
        // both calls are guarded.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        settings.setDomStorageEnabled(true);
        // The render priority is set only below API 18.
        if (android.os.Build.VERSION.SDK_INT < 18) {
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        }
        settings.setDatabaseEnabled(true);
        // Below API 19 the database path is set explicitly: a files dir of "/data/data/pkg/files"
        // loses its last segment and becomes "/data/data/pkg/databases".
        if (android.os.Build.VERSION.SDK_INT < 19) {
            String databasePath = context.getFilesDir().getPath();
            databasePath = databasePath.substring(0, databasePath.lastIndexOf("/")) + DATABASES_SUB_FOLDER;
            settings.setDatabasePath(databasePath);
        }


        webView.setWebViewClient(new WebViewClient() {
            public boolean hasErrors = false;

            // With a callback, its boolean decides whether the WebView skips the load. Without
            // one, the URL is loaded explicitly into this view and true is returned, so the same
            // URL still opens here.
            private boolean handleShouldOverrideUrlLoading(WebView view, Uri url) {
                if (callback != null) {
                    return callback.shouldOverrideUrlLoading(view, url);
                } else {
                    view.loadUrl(url.toString());
                    return true;
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                if (callback != null) {
                    callback.onLoadResource(view, url);
                }
            }

            // Page start and finish are forwarded only while hasErrors is false and a callback is
            // present.
            public void onPageFinished(WebView view, String url) {
                if (!hasErrors && callback != null) {
                    callback.onPageFinished(view, url);
                }

            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (!hasErrors && callback != null) {
                    callback.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (callback != null) {
                    callback.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The older String overload parses the URL so both overloads share one Uri-based
                // path.
                return handleShouldOverrideUrlLoading(view, Uri.parse(url));
            }

            // Newer WebView versions call this overload (API 24+), taking the Uri directly from
            // the request.
            @Override @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleShouldOverrideUrlLoading(view, request.getUrl());
            }

        });
    }


    /**
     * Receives events from the client set up in setupWebView. Returning true from
     * shouldOverrideUrlLoading tells the WebView not to load that URL itself.
     */
    public interface WebViewCallback {
        void onPageFinished(WebView view, String url);

        void onPageStarted(WebView view, String url, Bitmap favicon);

        void onLoadResource(WebView view, String url);

        void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

        boolean shouldOverrideUrlLoading(WebView view, Uri url);

    }
}
