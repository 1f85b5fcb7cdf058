/*
 * Tests ad-id registration. The test sets ShadowAdvertisingIdClient.info to control which ad id
 * the app reads, TestBackend.register creates a device and returns its pid, and the registered ad
 * id kept in preferences shows what was last stored. putAdIdRequests filters the backend's request
 * log down to putadid calls for one pid, and waitForStoredAdId polls until the stored id matches.
 * info is reset to null after each test.
 */
package tv.privotia.android.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import tv.privotia.android.ShadowAdvertisingIdClient;
import tv.privotia.android.TestBackend;
import tv.privotia.android.api.Setup;
import tv.privotia.android.util.PreferenceManager;
import tv.privotia.android.util.UserRegistration;

@RunWith(RobolectricTestRunner.class)
public class AdIdRegistrationTest {

    @After
    public void noAdId() {
        ShadowAdvertisingIdClient.info = null;
    }

    @Test
    public void aChangedAdIdIsRegisteredAndStored() throws Exception {
        ShadowAdvertisingIdClient.info = new AdvertisingIdClient.Info("ad-1", false);
        // Registration leads to the first ad id being stored; waitForStoredAdId allows for this
        // happening off the test thread.
        String pid = TestBackend.register();
        waitForStoredAdId("ad-1");

        ShadowAdvertisingIdClient.info = new AdvertisingIdClient.Info("ad-2", false);
        App.checkAdId();
        waitForStoredAdId("ad-2");
        assertFalse(putAdIdRequests(pid, "ad-2").isEmpty());
        // After the check, the stored Appboy id is an empty string, not null.
        assertEquals("", PreferenceManager.getString(UserRegistration.SP_KEY_REGISTERED_APPBOY_ID));
    }

    @Test
    public void onlyAChangeIsSentAndALimitedIdIsStoredEmpty() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAdvertisingIdClient.info = new AdvertisingIdClient.Info("ad-3", false);
        String pid = TestBackend.register();
        waitForStoredAdId("ad-3");
        // Counts this pid's putadid requests with any ad id, as a baseline for the checks below.
        int sent = putAdIdRequests(pid, "").size();

        // Runs the check on the test thread; with an unchanged ad id the request count must stay
        // the same.
        new Setup.CheckForChangedAdIds(app).run();
        assertEquals("unchanged id", sent, putAdIdRequests(pid, "").size());

        // The second Info argument is true (limited ad tracking): the stored id must become empty
        // and no request may be sent.
        ShadowAdvertisingIdClient.info = new AdvertisingIdClient.Info("ad-4", true);
        new Setup.CheckForChangedAdIds(app).run();
        assertEquals("", PreferenceManager.getString(UserRegistration.SP_KEY_REGISTERED_AD_ID));
        assertEquals("limited ad tracking sends nothing", sent, putAdIdRequests(pid, "").size());

        ShadowAdvertisingIdClient.info = new AdvertisingIdClient.Info("ad-5", false);
        // After TestBackend.start the server no longer knows the pid: exactly one request with
        // ad-5 is still sent, but nothing is stored.
        TestBackend.start();
        new Setup.CheckForChangedAdIds(app).run();
        assertEquals("a pid the server does not know", "", PreferenceManager.getString(UserRegistration.SP_KEY_REGISTERED_AD_ID));
        assertEquals(1, putAdIdRequests(pid, "ad-5").size());
    }

    private static void waitForStoredAdId(String id) throws InterruptedException {
        // Up to 100 polls of 100 ms, about 10 s, before the final assertion.
        for (int i = 0; i < 100 && !id.equals(PreferenceManager.getString(UserRegistration.SP_KEY_REGISTERED_AD_ID)); i++) {
            Thread.sleep(100);
        }
        assertEquals(id, PreferenceManager.getString(UserRegistration.SP_KEY_REGISTERED_AD_ID));
    }

    /** The /mandoPublic/putadid requests of a pid (with this ad id, or any for ""). */
    private static List<String> putAdIdRequests(String pid, String adId) {
        List<String> found = new ArrayList<String>();
        for (String r : Backend.requests()) {
            // The trailing "&" prevents prefix matches: pid=12 does not match a request containing
            // pid=123&. An empty adId accepts any ad id.
            if (r.contains("/mandoPublic/putadid?") && r.contains("pid=" + pid + "&") && (adId.isEmpty() || r.contains("adid=" + adId + "&"))) {
                found.add(r);
            }
        }
        return found;
    }
}
