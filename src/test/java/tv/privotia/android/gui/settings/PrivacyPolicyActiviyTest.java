package tv.privotia.android.gui.settings;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import backend.Backend;
import tv.privotia.android.R;
import tv.privotia.android.TestBackend;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.util.PreferenceManager;
import tv.privotia.android.util.nuggad.NuggAdHelper;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActiviyTest {

    /**
     * Set by openPolicy and read by page() and tap().
     */
    private WebView web;

    private String page() {
        // Returns the HTML last passed to loadData, or null while nothing has been loaded yet.
        ShadowWebView.LoadData data = shadowOf(web).getLastLoadData();
        return data == null ? null : data.data;
    }

    private void openPolicy() throws Exception {
        TestBackend.start();
        // All three opt-outs start switched off, so the page shows the disable links the tests
        // expect.
        Cache.getProps().setUserDisableAgof(false);
        NuggAdHelper.setUserOptOut(false);
        PreferenceManager.setKeyFirebaseOptout(false);
        PrivacyPolicyActiviy activity = Robolectric.buildActivity(PrivacyPolicyActiviy.class).setup().get();
        web = activity.findViewById(R.id.textStart);
        // Waits up to 200 × 100 ms of wall time, idling the looper each round, until the fetched
        // text has been loaded.
        for (int i = 0; i < 200 && page() == null; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        assertNotNull("privacy text not shown", page());
    }

    /** Taps a link in the page; the WebView then loads about:blank and reports that page finished. */
    private boolean tap(String url) {
        // Calls the client's hooks directly, in the order a real link tap would, and returns
        // whether the client took over the URL.
        WebViewClient client = shadowOf(web).getWebViewClient();
        boolean handled = client.shouldOverrideUrlLoading(web, url);
        client.onPageFinished(web, "about:blank");
        return handled;
    }

    @Test
    public void policyLoadsFromTheBackendAndMarksTheVersionSeen() throws Exception {
        // Version 3 is stored as current, so it does not count as seen until the policy is opened.
        PreferenceManager.putInt(PreferenceManager.KEY_PRIVACY_CURRENT_VERSION, 3);
        assertFalse(PreferenceManager.isUserHasSeenCurrentPrivacyVersion());
        openPolicy();
        // The policy must be requested from exactly this JSON address.
        assertTrue(Backend.requests().contains("GET https://img.cdn.example:443/media/privacy/privotia/0/privacy_android.json"));
        assertTrue(page().contains("privacy@mail.example"));
        assertTrue(page().contains("dailymeprivacy://disableNuggad"));
        assertTrue(page().contains("dailymeprivacy://disableFirebaseAnalytics"));
        assertTrue(PreferenceManager.isUserHasSeenCurrentPrivacyVersion());
    }

    @Test
    public void eachPrivacyLinkTogglesItsOptOutAndTheButtonFollows() throws Exception {
        openPolicy();
        // Each disable link must be handled, must set its flag, and must leave the page showing
        // the matching enable link. The enable link then clears the flag again.
        assertTrue(tap("dailymeprivacy://disableAgof"));
        assertTrue(Cache.getProps().isUserDisableAgof());
        assertTrue(page().contains("dailymeprivacy://enableAgof"));
        tap("dailymeprivacy://enableAgof");
        assertFalse(Cache.getProps().isUserDisableAgof());

        tap("dailymeprivacy://disableNuggad");
        assertTrue(NuggAdHelper.isUserOptOut());
        assertTrue(page().contains("dailymeprivacy://enableNuggad"));
        tap("dailymeprivacy://enableNuggad");
        assertFalse(NuggAdHelper.isUserOptOut());

        tap("dailymeprivacy://disableFirebaseAnalytics");
        assertTrue(PreferenceManager.isKeyFirebaseOptout());
        assertTrue(page().contains("dailymeprivacy://enableFirebaseAnalytics"));
        tap("dailymeprivacy://enableFirebaseAnalytics");
        assertFalse(PreferenceManager.isKeyFirebaseOptout());
        assertTrue(page().contains("dailymeprivacy://disableFirebaseAnalytics"));

        // This http link with the agof anchor must be left to the WebView (false). The other https
        // page must be handled by the client (true).
        assertFalse(tap("http://dummy.app.example/#agof"));
        assertTrue(tap("https://www.videoportal.example/elsewhere"));
    }
}
