package tv.privotia.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import tv.privotia.android.TestBackend;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.gui.App;
import tv.privotia.android.gui.program.ProgramActivity;
import tv.privotia.android.playlist.PrepareWorkerNoThread;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.OfflineTracking;

/** J28: usage events go through the Track table into the next playlist request; live pings reach the tracking host. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    /**
     * Renders the Track table's pending rows into one string; the tests expect an empty string
     * once everything has been sent.
     */
    private static String trackTable() {
        StringBuffer lines = new StringBuffer();
        Cache.getTrackingAsString(lines);
        return lines.toString();
    }

    /** Tracker.saveTrackingData() writes on the Cache's writer thread; waits until the table holds the event. */
    private static void saveAndWaitFor(String event) throws InterruptedException {
        Tracker.saveTrackingData();
        // Polls for up to 50 × 100 ms = 5 s. The assertion message shows the table's content if
        // the event never appears.
        for (int i = 0; i < 50 && !trackTable().contains(event); i++) Thread.sleep(100);
        assertTrue(trackTable(), trackTable().contains(event));
    }

    private static int count(List<String> lines, String event) {
        int n = 0;
        for (String line : lines) if (line.contains(event)) n++;
        return n;
    }

    @Test
    public void appOpenIsSentWithTheNextPlaylistRequestAndPingsTheTrackingHost() throws Exception {
        DownloadController.getDownloadController().stopDownload();
        TestBackend.register();
        Cache.setSupportsVideoFormat(2);
        LiveTracker.sHandlerThread = null;
        // This first sync sends whatever is already pending, so the counts taken next are the
        // baseline for the single new open event.
        new PrepareWorkerNoThread().run(false);
        int opens = count(Backend.trackingLines(), ";APPLICATION_OPEN");
        int pings = count(Backend.pings(), "/app/start/");
        // The app is marked as in the background before ProgramActivity starts, and the test
        // expects that start to record one APPLICATION_OPEN.
        App.setIsInBackground(true);
        Robolectric.buildActivity(ProgramActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        saveAndWaitFor(";APPLICATION_OPEN");

        new PrepareWorkerNoThread().run(false);
        assertEquals(opens + 1, count(Backend.trackingLines(), ";APPLICATION_OPEN"));
        assertEquals("", trackTable());
        // The ping to the tracking host arrives on another thread, so it is polled for up to 5 s.
        for (int i = 0; i < 50 && count(Backend.pings(), "/app/start/") == pings; i++) Thread.sleep(100);
        assertEquals(pings + 1, count(Backend.pings(), "/app/start/"));
    }

    @Test
    public void eventsStayInTheTrackTableUntilAPlaylistRequestSucceeds() throws Exception {
        DownloadController.getDownloadController().stopDownload();
        TestBackend.register();
        Cache.setSupportsVideoFormat(2);
        Tracker.addTrackingDataEventSlotBooked("test", "101");
        saveAndWaitFor(";SLOT_BOOKED;test;101");

        Backend.stop();
        try {
            new PrepareWorkerNoThread().run(false);
        } finally {
            Backend.start();
        }
        assertTrue(trackTable().contains(";SLOT_BOOKED;test;101"));
        assertEquals(0, count(Backend.trackingLines(), ";SLOT_BOOKED"));

        new PrepareWorkerNoThread().run(false);
        // The stop-notification threads are joined between the two syncs so a late one cannot stop
        // the second. After both runs the event must have been sent exactly once.
        TestBackend.awaitStopNotifications();
        new PrepareWorkerNoThread().run(false);
        assertEquals(1, count(Backend.trackingLines(), ";SLOT_BOOKED;test;101"));
        assertEquals("", trackTable());
    }

    @Test
    public void pingsKeptOfflineTogetherAreAllStored() throws Exception {
        TestBackend.readyToSync();
        List<OfflineTracking> pings = new ArrayList<>();
        for (int i = 0; i < 5; i++) pings.add(new OfflineTracking("https://tracking-server.example/ad/" + i, null));
        for (OfflineTracking ping : pings) Cache.addOfflineTracking(ping);
        // All five pings must be readable from the database as not yet pinged.
        assertEquals(5, OfflineTracking.readUnpingedOfflineTrackings(Cache.db).size());
    }
}
