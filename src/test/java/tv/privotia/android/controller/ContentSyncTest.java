/*
 * Drives the content sync end to end under Robolectric against the test backend. Each test books
 * slots and starts a sync in one of four ways: a manual start, a DownloadService, a DownloadJob or
 * a direct PrepareWorkerNoThread run. It then checks the recorded backend requests, the cache
 * state and the files written. Errors reach the test through the ErrorHandler callback registered
 * in setUp and collect in a synchronized list that awaitError polls, because the sync reports from
 * other threads. Every test starts on battery at 80 per cent, and the after-hook stops any
 * download so the downloading flag cannot carry over to the next test.
 */
package tv.privotia.android.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import backend.Backend;
import tv.privotia.android.TestBackend;
import tv.privotia.android.gui.App;
import tv.privotia.android.playlist.PrepareWorkerNoThread;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.util.download.DownloadJob;
import tv.privotia.android.util.download.DownloadService;
import tv.privotia.android.util.error.Error;
import tv.privotia.android.util.error.ErrorCallback;
import tv.privotia.android.util.error.ErrorHandler;

/** J20: the content sync (playlist, bookings, downloads) and the rules it honours. */
@RunWith(RobolectricTestRunner.class)
public class ContentSyncTest implements ErrorCallback {

    /**
     * onError adds to this list from the sync threads while awaitError reads it. awaitError also
     * locks the list while iterating, because a synchronizedList guards single calls but not
     * iteration.
     */
    private final List<Error> errors = Collections.synchronizedList(new ArrayList<Error>());
    private Application app;

    @Override
    public void onError(Error error) {
        errors.add(error);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestBackend.readyToSync();
        // Running on battery at 80 per cent is the baseline. wifiAndBatteryRulesGateTheStart
        // lowers it to 20 and then switches to charging to see the battery gate close and open
        // again.
        App.setBatteryCharging(false);
        App.setBatteryLevel(80);
        // Registered before every test, so each reported error lands in the errors list.
        ErrorHandler.getInstance().addCallback(this);
    }

    @After
    public void finishCatalogLoad() throws Exception {
        // a run that ended early keeps the downloading flag, which would turn away the next test's sync
        DownloadController.getDownloadController().stopDownload();
        TestBackend.finishCatalogLoad();
    }

    /**
     * Polls the collected errors every 100 ms for up to 100 rounds, about 10 seconds, and returns
     * the first one of the given type. Errors of other types stay in the list, so a test clears it
     * before checking a later step.
     */
    private Error awaitError(int type) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            synchronized (errors) {
                for (Error e : errors) if (e.type == type) return e;
            }
            Thread.sleep(100);
        }
        // The message gives the count of the other errors seen, which shows whether the sync
        // reported anything at all.
        throw new AssertionError("no error of type " + type + ": " + errors.size() + " others");
    }

    /**
     * The fixed 300 ms pause lets a just-started sync raise the downloading flag first. Without
     * it, a check made before the flag is set would return at once. After the pause it waits up to
     * 200 rounds of 100 ms, about 20 seconds, for the flag to drop.
     */
    private static void awaitSyncEnd() throws InterruptedException {
        Thread.sleep(300);
        for (int i = 0; i < 200 && DownloadController.getDownloadController().isDownloading(); i++) Thread.sleep(100);
    }

    /**
     * Subscribes the slot and sets its cache sync mode to 2. The first test shows that such a slot
     * is sent as ADDSLOT=<id>:download in the playlist request.
     */
    private static void bookForDownload(String slotId) {
        PlaylistController.addSubscribedSlot(slotId);
        Cache.setSlotSyncMode(Cache.getSlot(slotId), 2);
    }

    /**
     * Counts only POST requests to the playlist endpoint. Comparing the count before and after a
     * run proves that a held sync sent no playlist request.
     */
    private static int playlistPosts() {
        int n = 0;
        for (String r : Backend.requests()) if (r.startsWith("POST ") && r.endsWith("/plPublic/playlist6")) n++;
        return n;
    }

    @Test
    public void manualSyncBooksTheSlotAndDownloadsItsClips() throws Exception {
        bookForDownload("101");
        // In the foreground the manual start goes through DownloadService. The background test
        // below sees it scheduled as a DownloadJob instead.
        App.setIsInBackground(false);

        assertTrue(DownloadController.getDownloadController().startManualDownload(app, true));
        // Robolectric records started services in order. Any other service started alongside is
        // skipped until the DownloadService intent is found.
        Intent start = shadowOf(app).getNextStartedService();
        while (start != null && !DownloadService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(app).getNextStartedService();
        }
        // Robolectric does not run a started service by itself, so the service is built from the
        // recorded intent and given its start command here.
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        File clip = new File(FileSystemController.getRoot() + "c/c_1011s101.mp4");
        // Waits up to 300 rounds of 100 ms, about 30 seconds, until the first clip file exists and
        // the second clip's cache entry reaches download state 2.
        for (int i = 0; i < 300 && !(clip.isFile() && Cache.getEntry("c/c_1012s101.mp4").getDownloadState() == 2); i++) {
            Thread.sleep(100);
        }
        awaitSyncEnd();

        // The playlist body holds one KEY=value per line, so each check includes the surrounding
        // newlines to match a whole line.
        String body = Backend.lastPlaylistRequest();
        assertTrue(body.contains("\nADDSLOT=101:download\n"));
        assertTrue(body.contains("\nPID=" + Cache.getProps().getPid() + "\n"));
        assertTrue(body.contains("\nCID=" + Cache.getProps().getCid() + "\n"));
        assertFalse(Cache.getProps().getClientKey().isEmpty());
        assertEquals("download", Backend.bookedSlots(Cache.getProps().getPid()).get("101"));
        assertEquals(2, Cache.getSlot("101").getClips().size());
        for (Clip c : Cache.getSlot("101").getClips()) assertEquals(2, c.getEntry().getDownloadState());
        // The stored clip must equal the server's source file except for its first 32 bytes. Each
        // of those bytes is XORed with the character at the same index of mask.
        byte[] expected = Files.readAllBytes(new File("stubs/server/data/media/clips/1011.mp4").toPath());
        String mask = "12345678901234567890123456789012";
        for (int i = 0; i < 32; i++) expected[i] ^= mask.charAt(i);
        assertArrayEquals(expected, Files.readAllBytes(clip.toPath()));
        assertFalse(DownloadController.getDownloadController().isDownloading());
        // The download tracking line may only be sent by a later worker run. Up to five extra
        // runs, 200 ms apart, are made until the line for the clip appears.
        for (int i = 0; i < 5 && !Backend.trackingLines().toString().contains("CLIP_DOWNLOAD;c/c_1011s101.mp4;"); i++) {
            Thread.sleep(200);
            new PrepareWorkerNoThread().run(false);
        }
        assertTrue(Backend.trackingLines().toString().contains("CLIP_DOWNLOAD;c/c_1011s101.mp4;"));
    }

    @Test
    public void aManualStartInTheBackgroundRunsAsTheJobEvenWithAutoSyncOff() throws Exception {
        PlaylistController.addSubscribedSlot("105");
        // Auto sync is switched off to show that it does not block a manual start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DownloadAtStart", false).commit();
        App.setIsInBackground(true);
        assertTrue(DownloadController.getDownloadController().startManualDownload(app, true));
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // In the background the manual start only schedules DownloadJob under
        // JobController.ALARM_ID. Below, the job is run by building the service and posting
        // message 1 to its handler.
        assertEquals(DownloadJob.class.getName(), jobs.getPendingJob(JobController.ALARM_ID).getService().getClassName());

        ServiceController<DownloadJob> job = Robolectric.buildService(DownloadJob.class).create();
        job.get().mServiceHandler.obtainMessage(1).sendToTarget();
        // Waits at most 20 seconds until a playlist POST has been sent and the job no longer
        // reports running.
        for (int i = 0; i < 200 && (playlistPosts() == 0 || DownloadJob.isRunning()); i++) Thread.sleep(100);
        // The slot was subscribed without sync mode 2, so it is booked as history rather than
        // download.
        assertTrue(Backend.lastPlaylistRequest().contains("\nADDSLOT=105:history\n"));
        assertTrue(shadowOf(job.get()).getIsJobFinished());
        job.destroy(); // the next run gets a new instance: this one no longer hears errors
        // Every registered error callback is checked to show that the destroyed job removed itself
        // from ErrorHandler.
        ErrorHandler.getInstance().callbacks.call(callback -> assertNotSame(job.get(), callback));
    }

    @Test
    public void playlistErrorCodesAndTheStopSwitchHoldTheSync() throws Exception {
        // The real pid is kept so the second step can restore it.
        String pid = Cache.getProps().getPid();
        // With this pid the run reports an error of type 20 with tracking details ERRORCODE_NOPID,
        // and the stored playlist error code still reads 0 afterwards.
        Cache.getProps().setPid("1234567");
        new PrepareWorkerNoThread().run(false);
        assertEquals("ERRORCODE_NOPID", awaitError(20).getTrackingDetails());
        assertEquals(0, Cache.getProps().getPlErrorCode());

        Cache.getProps().setPid(pid);
        errors.clear();
        PrepareWorkerNoThread noVersion = new PrepareWorkerNoThread();
        // version is a static field, so the empty value applies to this run and to any later
        // worker created in the same process.
        PrepareWorkerNoThread.version = "";
        noVersion.run(false);
        assertEquals("ERRORCODE_NOVERSION", awaitError(20).getTrackingDetails());
        // After the rejected request, no slot is booked for the pid on the backend.
        assertTrue(Backend.bookedSlots(pid).isEmpty());

        errors.clear();
        // The playlist POST count is taken before the stop switch, then compared after the run to
        // show that none was sent.
        int posts = playlistPosts();
        // A non-empty stop-service message makes the run report it as an error of type 3 without
        // posting the playlist. The message is reset to empty at the end.
        Cache.getProps().setStopserviceMsg("Service paused");
        new PrepareWorkerNoThread().run(true);
        assertEquals("Service paused", awaitError(3).getMessage());
        assertEquals(posts, playlistPosts());
        Cache.getProps().setStopserviceMsg("");
    }

    @Test
    public void wifiAndBatteryRulesGateTheStart() throws Exception {
        // Without network the manual start returns false and reports an error of type 9.
        TestBackend.network(false);
        assertFalse(DownloadController.getDownloadController().startManualDownload(app, true));
        awaitError(9);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DownloadAtStart", true).commit();
        // With the start marked as not manual and DownloadAtStart on, the service handler takes
        // the automatic path. Without network that path reports type 8 rather than the manual
        // start's type 9.
        DownloadService.setManualDownload(false);
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // The handler is called directly on the test thread with a null message, not through the
        // service's looper.
        service.mServiceHandler.handleMessage(null);
        awaitError(8);

        TestBackend.network(true);
        // On battery at 20 per cent, isDownloadAble is false and the handler reports type 4 with
        // no playlist POST. Charging lifts that gate even at the same level.
        App.setBatteryLevel(20);
        assertFalse(DownloadService.isDownloadAble());
        service.mServiceHandler.handleMessage(null);
        awaitError(4);
        assertEquals(0, playlistPosts());

        App.setBatteryCharging(true);
        assertTrue(DownloadService.isDownloadAble());
        service.onDestroy();
        ErrorHandler.getInstance().callbacks.call(callback -> assertNotSame(service, callback));
    }

    @Test
    public void timeWindowAndStorageHoldBackClipDownloads() throws Exception {
        bookForDownload("102");
        // The download window is set to open one hour from now and close two hours from now, in
        // minutes of the day modulo 1440. At 23:30, minute 1410, it runs from 30 to 90. The sync
        // still stores both clips, but no clip file is requested.
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DownloadTimeSlot", true)
                .putInt("DownloadStartTime", (minute + 60) % 1440).putInt("DownloadEndTime", (minute + 120) % 1440).commit();
        new PrepareWorkerNoThread().run();
        awaitSyncEnd();
        assertEquals(2, Cache.getSlot("102").getClips().size());
        assertFalse(Backend.requests().toString().contains("/media/clips/"));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DownloadTimeSlot", false).commit();
        // StatFs reports 1<<20 blocks in total, 25600 of them free and available, against a
        // minimum storage setting of 1000. With that, every clip ends in download state 4 and no
        // clip file is written.
        tv.privotia.android.util.PreferenceManager.setKeyMinStorage(1000);
        ShadowStatFs.registerStats(new File(FileSystemController.getRoot()), 1 << 20, 25600, 25600);
        new PrepareWorkerNoThread().run();
        awaitSyncEnd();
        for (Clip c : Cache.getSlot("102").getClips()) {
            assertEquals(4, c.getEntry().getDownloadState());
            assertFalse(new File(FileSystemController.getRoot() + c.getClipId()).exists());
        }
    }

    @Test
    public void availableClipsListQueuedUnseenClipsNotWatchedUndownloadedOnes() throws Exception {
        TestBackend.sync("101");
        // Clip 1012 is given seen state 5, so only the unseen clip 1011 is listed as available.
        Cache.setSeenState(Cache.getClipFromEntryId("c/c_1012s101.mp4"), 5);
        new PrepareWorkerNoThread().run(false);
        assertTrue(Backend.lastPlaylistRequest().contains("\nAVAILABLECLIPS=:c/c_1011s101.mp4\n"));
    }
}
