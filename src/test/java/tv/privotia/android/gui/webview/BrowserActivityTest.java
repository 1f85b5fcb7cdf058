/*
 * Tests which links BrowserActivity keeps and which it hands to other apps. open starts the
 * activity with URL and title extras, or with no extras when the URL is null. follow asks the
 * WebViewClient installed on the activity's WebView whether it overrides a URL: same-site https
 * links stay inside, while market:, Play Store and plain http links return true, start an
 * ACTION_VIEW intent and finish the activity.
 */
package tv.privotia.android.gui.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.privotia.android.gui.BrowserUtil;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    private static BrowserActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class);
        // With a null URL neither extra is added; the last assertion expects the activity to
        // finish at once in that case.
        if (url != null) intent.putExtra(BrowserUtil.URL, url).putExtra(BrowserUtil.TITLE, "Info");
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    }

    private static boolean follow(BrowserActivity browser, String url) {
        // The client is the one the activity set on its WebView, read through the shadow.
        WebViewClient client = shadowOf(browser.mWebView).getWebViewClient();
        return client.shouldOverrideUrlLoading(browser.mWebView, url);
    }

    @Test
    public void showsThePageAndSendsStoreLinksOut() {
        BrowserActivity browser = open("https://www.videoportal.example/info");
        assertEquals("https://www.videoportal.example/info", shadowOf(browser.mWebView).getLastLoadedUrl());
        assertEquals("Info", browser.getSupportActionBar().getTitle());

        // true means the WebView does not load the link itself; instead the link leaves as
        // ACTION_VIEW with the same data, and the browser finishes.
        assertTrue(follow(browser, "market://details?id=tv.privotia.android"));
        Intent out = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("market://details?id=tv.privotia.android", out.getDataString());
        assertTrue(browser.isFinishing());
    }

    @Test
    public void httpsStaysInTheBrowserWhilePlainHttpAndPlayLinksGoOut() {
        BrowserActivity browser = open("https://www.videoportal.example/info");
        // false keeps the page in the WebView: no activity is started and the browser stays open.
        assertFalse(follow(browser, "https://www.videoportal.example/next"));
        assertNull(shadowOf(browser).getNextStartedActivity());
        assertFalse(browser.isFinishing());
        // Play Store links leave the browser even over https.
        assertTrue(follow(browser, "https://play.google.com/store/apps/details?id=x"));
        assertEquals("https://play.google.com/store/apps/details?id=x", shadowOf(browser).getNextStartedActivity().getDataString());

        // A fresh activity, because the previous one is already finishing.
        browser = open("https://www.videoportal.example/info");
        assertTrue(follow(browser, "http://m.videoportal.example/clip"));
        assertEquals("http://m.videoportal.example/clip", shadowOf(browser).getNextStartedActivity().getDataString());
        assertTrue(browser.isFinishing());

        assertTrue(open(null).isFinishing());
    }
}
