/*
 * Shows one URL, passed in the launching intent's extras, inside a WebView, and closes itself when
 * the extras or the URL are missing. onCreate binds the views. setupWebView then adds a
 * progress-reporting chrome client and passes the WebView to WebViewHelper with this activity as
 * the callback, so page start and finish events come back here to show and hide the two progress
 * bars. Link clicks reach shouldOverrideUrlLoading, which can hand some links to an external app
 * and finish the activity. Back presses step through the WebView history before closing.
 */
package tv.privotia.android.gui.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import android.support.v7.app.AppCompatActivity;

import java.io.File;

import tv.privotia.android.R;
import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.ads.sponsorship.SponsorShipAdManager;
import tv.privotia.android.gui.BrowserUtil;
import tv.privotia.android.gui.util.CantOpenUrlIntentHelper;

/**
 * Implementing WebViewCallback lets the client installed by WebViewHelper forward page and
 * navigation events to this activity.
 */
public class BrowserActivity extends AppCompatActivity implements WebViewHelper.WebViewCallback {

    /**
     * These views are assigned in onCreate, and the callbacks below dereference them without null
     * checks, so setupWebView must run only after findViewById.
     */
    public WebView mWebView;
    public ProgressBar mProgressBar, mProgressBarCenter;

    /**
     * The two clients do different jobs: the chrome client set here reports load progress, and
     * WebViewHelper installs the WebViewClient that forwards page events back to this activity.
     */
    private void setupWebView() {
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                String message = "onProgressChanged" + newProgress;

                // Progress is held at 10 or more, matching the value onPageStarted sets, so an
                // early report such as 3 still shows 10.
                if (newProgress < 10) {
                    mProgressBar.setProgress(10);
                } else {
                    mProgressBar.setProgress(newProgress);
                }

                // The centred spinner goes away once progress passes 20, for example at 21, before
                // the page finishes; onPageFinished also hides it.
                if (newProgress > 20) {
                    mProgressBarCenter.setVisibility(View.GONE);
                }
            }
        });

        WebViewHelper.setupWebView(mWebView, this, this);


        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        // Up navigation is enabled only outside the TV build and only when an action bar exists;
        // the home item is handled in onOptionsItemSelected.
        if (!AppConfiguration.getInstance().isTvApp() && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);


        }
        mWebView = (WebView) findViewById(R.id.webView);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mProgressBarCenter = (ProgressBar) findViewById(R.id.progressBarC);
        Bundle extras = getIntent().getExtras();

        // With no extras or URL there is nothing to show, and the return keeps setupWebView from
        // running on a finishing activity.
        if (extras == null) {
            finish();
            return;
        }
        String url = extras.getString(BrowserUtil.URL);
        if (url == null) {
            finish();
            return;
        }
        if (getSupportActionBar() != null) {
            String title = extras.getString(BrowserUtil.TITLE);
            // A missing title becomes an empty string, so the action bar shows no default label.
            if (title != null)
                getSupportActionBar().setTitle(title);
            else
                getSupportActionBar().setTitle("");
        }

        setupWebView();

        if (url.startsWith("file://")) {
            File parent = new File(url.substring(7)).getParentFile();
            if (parent != null && parent.exists()) {
                mWebView.loadUrl(url);
            }
        } else {
            mWebView.loadUrl(url);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the only menu entry is the action bar home
        // item.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            // Home closes the activity, and the superclass result is still returned.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        mProgressBar.setVisibility(View.GONE);
        mProgressBarCenter.setVisibility(View.GONE);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        mProgressBar.setVisibility(View.VISIBLE);
        // Each new page restarts the bar at the same floor of 10 used by the chrome client.
        mProgressBar.setProgress(10);
        mProgressBarCenter.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadResource(WebView view, String url) {

    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, Uri uri) {
        // BrowserUtil is asked only when the sponsorship check returns true, and both must agree
        // for the link to be consumed. A market link, a plain http link or a play.google.com link
        // then opens externally and closes this activity. If no app can take it, a message is
        // shown and false lets the WebView try the link. Any other link returns false and loads in
        // place.
        if (SponsorShipAdManager.checkAndTrackLandingPage(getIntent().getExtras(), uri.toString()) && BrowserUtil.handleShouldOverrideUrlLoading(this, mWebView, null, uri, true)) {
            return true;
        } else if ("market".equals(uri.getScheme())) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                finish();
                return true;
            } catch (ActivityNotFoundException e) {
                CantOpenUrlIntentHelper.showMessageBoxMarket(this, uri.toString());
                return false;
            }
        } else if (uri.getScheme().equals("http") || "play.google.com".equals(uri.getHost())) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                finish();
                return true;
            } catch (ActivityNotFoundException e) {
                CantOpenUrlIntentHelper.showMessageBoxMarket(this, uri.toString());
                return false;
            }
        }
        return false;
    }

}
