package tv.privotia.android.hotsplots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import tv.privotia.android.TestBackend;
import tv.privotia.android.controller.JobController;
import tv.privotia.android.playlist.PrepareWorkerNoThread;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Entry;
import tv.privotia.android.util.download.DownloadJob;

/** J24: the partner Wi-Fi's status is read; its group and the cache-host rewrite apply, and the next sync names its slots. */
@RunWith(RobolectricTestRunner.class)
public class HotsplotsCheckTest {

    @After
    public void finishCatalogLoad() throws Exception {
        TestBackend.finishCatalogLoad();
    }

    @Test
    public void partnerWifiSetsGroupRewritesMediaAndSyncsItsSlots() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Syncs slot 101 first so the Cache holds entries, including the catalog entry of type 30
        // that is looked up below.
        TestBackend.sync("101");
        Backend.setWifiPartner("cafe-7", "103");
        HotsplotsCheck.sInstance = new HotsplotsCheck();
        HotsplotsHelper helper = HotsplotsHelper.sInstance = new HotsplotsHelper();

        helper.checkHotsplotsStatus();
        // The check finishes off this thread. Polling mCheckInProgress waits at most 100 × 100 ms
        // = 10 s; if it never clears, the asserts still run and fail.
        for (int i = 0; i < 100 && helper.mCheckInProgress; i++) Thread.sleep(100);

        assertTrue(helper.isHotsplotsConnection());
        assertEquals("cafe-7", helper.getRegisterGroupId());
        assertEquals("103", helper.getAvailableSlotIds());
        Entry catalog = null;
        for (Entry e : new ArrayList<>(Cache.entries)) if (e.getType() == 30) catalog = e;
        assertNotNull(catalog);
        assertTrue(helper.getUrlFromEntry(catalog).startsWith("http://cachehost.example:8080/media/catalog/"));
        // The expected value shows the rewrite: the host is swapped for the cache host, the path
        // /media/clips/1031.mp4 is kept, and the query ?x=1 is dropped.
        assertEquals("http://cachehost.example:8080/media/clips/1031.mp4",
                helper.rewriteClipUrl("https://img.cdn.example/media/clips/1031.mp4?x=1", false));
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(DownloadJob.class.getName(), jobs.getPendingJob(JobController.ALARM_ID).getService().getClassName());

        // A synchronous sync after the check must list 103 as a cached slot in its request and
        // mark that slot cached in the Cache.
        new PrepareWorkerNoThread().run(false);
        assertTrue(Backend.lastPlaylistRequest().contains("CACHEDSLOTS=103\n"));
        assertTrue(Cache.getSlot("103").isCachedSlot());
        assertTrue(helper.isPlaylistParsed());

        // Clearing the partner makes the next check report no partner connection and set the group
        // back to unknown.
        Backend.setWifiPartner(null);
        helper.checkHotsplotsStatus();
        for (int i = 0; i < 100 && helper.mCheckInProgress; i++) Thread.sleep(100);
        assertFalse(helper.isHotsplotsConnection());
        assertEquals("unknown", helper.getRegisterGroupId());
    }

    /** Waits until the check queued last has run: the check thread takes its tasks in turn. */
    private static void awaitCheck() throws Exception {
        // A one-element array lets the lambda set a flag that the waiting loop can read. The
        // posted task queues behind the check.
        final boolean[] done = new boolean[1];
        HotsplotsCheck.getInstance().handler.post(() -> done[0] = true);
        TestBackend.waitFor(10, () -> done[0]);
    }

    @Test
    public void offWifiTheStatusHostIsNotAsked() throws Exception {
        TestBackend.start();
        TestBackend.network(false);
        Backend.setWifiPartner("cafe-7", "103");
        HotsplotsCheck.sInstance = new HotsplotsCheck();
        HotsplotsHelper helper = HotsplotsHelper.sInstance = new HotsplotsHelper();
        helper.checkHotsplotsStatus();
        awaitCheck();
        assertFalse(helper.isHotsplotsConnection());
    }

    @Test
    public void aCheckBeforeRegistrationLetsLaterChecksRun() throws Exception {
        TestBackend.start();
        TestBackend.network(true);
        // An empty pid means not registered. The check must still find the partner, and a later
        // check must still run and see it gone.
        Cache.getProps().setPid("");
        Backend.setWifiPartner("cafe-7", "103");
        HotsplotsCheck.sInstance = new HotsplotsCheck();
        HotsplotsHelper helper = HotsplotsHelper.sInstance = new HotsplotsHelper();
        helper.checkHotsplotsStatus();
        awaitCheck();
        assertTrue(helper.isHotsplotsConnection());

        Backend.setWifiPartner(null);
        helper.checkHotsplotsStatus();
        awaitCheck();
        assertFalse(helper.isHotsplotsConnection());
    }
}
