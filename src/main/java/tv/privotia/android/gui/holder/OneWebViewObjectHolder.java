/*
 * Binds a row holding one WebView and turns link navigation inside it into listener calls that
 * carry the row's adapter position. The constructor gives WebViewHelper a callback whose URL hook
 * sends URIs with the scheme privotia to onOpenDeepLink and all other URIs to onOpenLink. Unlike
 * the image holders, it extends RecyclerView.ViewHolder directly and has its own listener type.
 */
package tv.privotia.android.gui.holder;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import tv.privotia.android.R;
import tv.privotia.android.gui.webview.WebViewHelper;

public class OneWebViewObjectHolder extends RecyclerView.ViewHolder {
    public static final String TAG = "WebViewHolder";

    public interface WebClientListener {
        void onOpenDeepLink(int position, WebView webView, Uri url);

        void onOpenLink(int position, WebView webView, Uri url);
    }

    public void setMyClickListener(WebClientListener listener) {
        this.myWebClientListener = listener;
    }

    public WebClientListener myWebClientListener;

    public CardView slotCard1;
    public RelativeLayout slotLayout1;
    public WebView webView1;

    /**
     * If the layout has no webView1, setup is skipped and the holder reports no links.
     */
    public OneWebViewObjectHolder(View itemView) {
        super(itemView);
        slotCard1 = (CardView) itemView.findViewById(R.id.slotCard1);
        slotLayout1 = (RelativeLayout) itemView.findViewById(R.id.slotLayout1);
        webView1 = (WebView) itemView.findViewById(R.id.webView1);
        if (webView1 != null) {
            WebViewHelper.setupWebView(webView1, itemView.getContext(), new WebViewHelper.WebViewCallback() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, Uri url) {
                    String message = "handleShouldOverrideUrlLoading:" + url.toString();
                    if ("privotia".equals(url.getScheme())) {
                        int position = getAdapterPosition(); // gets item position
                        if (myWebClientListener != null && position != -1) {
                            myWebClientListener.onOpenDeepLink(position, webView1, url);
                        }
                        // Returns true whether or not a listener was told, including when the
                        // position is -1, so the URL is consumed either way.
                        return true;
                    } else {
                        // Same guard as the deep-link branch: no listener or no valid position
                        // means no call.
                        int position = getAdapterPosition(); // gets item position
                        if (myWebClientListener != null && position != -1) {
                            myWebClientListener.onOpenLink(position, webView1, url);
                        }
                        return true;
                    }
                }

                @Override
                public void onLoadResource(WebView view, String url) {

                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                }

                @Override
                public void onPageFinished(WebView view, String url) {

                }
            });
        }
    }
}
