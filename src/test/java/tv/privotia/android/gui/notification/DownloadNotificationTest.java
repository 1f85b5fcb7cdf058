/*
 * Drives DownloadNotificationManager against Robolectric's NotificationManager, then reads back
 * the posted notifications, their PendingIntents and the app's broadcasts. The first test follows
 * the download notification through its content and action intents, the stop service, hiding and
 * reappearing on progress, and staying hidden after being swiped away. The other two run a content
 * sync or a download stop on a separate thread. They then wait for the new-content notification
 * and the launcher badge broadcast while the test thread drains the main looper. setUp points the
 * singleton at this test's NotificationManager and resets sPauseDownloadingNotification before
 * each test.
 */
package tv.privotia.android.gui.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.privotia.android.R;
import tv.privotia.android.TestBackend;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.controller.PlaylistController;
import tv.privotia.android.core.data.program.RemoteDataProgram;
import tv.privotia.android.core.notification.PauseDownloadNotificationService;
import tv.privotia.android.core.notification.SlotOpenedService;
import tv.privotia.android.core.notification.StopDownloadService;
import tv.privotia.android.gui.program.ProgramActivity;
import tv.privotia.android.gui.settings.SettingsActivity;
import tv.privotia.android.gui.slot.SlotActivity;
import tv.privotia.android.playlist.PrepareWorkerNoThread;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;

/** J22: the download notification and its actions, the new-content notification and the launcher badge. */
@RunWith(RobolectricTestRunner.class)
public class DownloadNotificationTest {

    /**
     * Action of the badge broadcast: addBadgeLauncher registers a receiver for it, and badge()
     * filters the sent broadcasts by it.
     */
    private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";
    private Application app;
    private NotificationManager nm;
    private DownloadNotificationManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager = DownloadNotificationManager.getInstance();
        // The singleton posts through this manager, which is the one whose shadow the assertions
        // read.
        manager.mNotificationManager = nm;
        // The first test sets this through the pause service, after which progress reports no
        // longer post the download notification. It is reset so that state does not reach other
        // tests.
        DownloadNotificationManager.sPauseDownloadingNotification = 0;
    }

    @After
    public void finishCatalogLoad() throws Exception {
        TestBackend.finishCatalogLoad();
    }

    /**
     * A PendingIntent may carry several intents, and the last one is the screen that opens on top.
     * An empty array would throw ArrayIndexOutOfBoundsException.
     */
    private static Intent savedIntent(PendingIntent pi) {
        Intent[] all = shadowOf(pi).getSavedIntents();
        return all[all.length - 1];
    }

    @Test
    public void downloadNotificationActionsStopPauseAndOpenSettings() {
        manager.showStartDownload(null);
        Notification n = shadowOf(nm).getNotification(DownloadNotificationManager.START_DOWNLOAD_NOTICATION_ID);
        assertEquals(app.getString(R.string.notification_downloading_title), shadowOf(n).getContentTitle());
        // Action 0 is the stop action and action 1 opens the data-sync settings, as the intents
        // read below show.
        assertEquals(2, n.actions.length);
        assertEquals(ProgramActivity.class.getName(), savedIntent(n.contentIntent).getComponent().getClassName());
        Intent settings = savedIntent(n.actions[1].actionIntent);
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(SettingsActivity.OPEN_DATA_SYNC, settings.getAction());

        Intent stop = savedIntent(n.actions[0].actionIntent);
        assertEquals(StopDownloadService.STOP_DOWNLOAD, stop.getAction());
        // The controller is put into its prepare state first, so the stop command has a running
        // download to end.
        DownloadController.getDownloadController().notifyPrepareStart();
        Robolectric.buildService(StopDownloadService.class, stop).startCommand(0, 1);
        assertFalse(DownloadController.getDownloadController().isDownloading());
        // An intent without the STOP_DOWNLOAD action makes the service start ProgramActivity,
        // which the next line reads from the app's started activities.
        Robolectric.buildService(StopDownloadService.class, new Intent(app, StopDownloadService.class)).startCommand(0, 1);
        assertEquals(ProgramActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        manager.hideStartDownload();
        assertNull(shadowOf(nm).getNotification(DownloadNotificationManager.START_DOWNLOAD_NOTICATION_ID));
        // A progress report, here 10 of 100 bytes, posts the notification again after it was
        // hidden.
        manager.onBytesTransfered(null, 10, 100, 0);
        assertNotNull(shadowOf(nm).getNotification(DownloadNotificationManager.START_DOWNLOAD_NOTICATION_ID));
        // The delete intent fires when the notification is swiped away. Once its service has run,
        // hiding and then reporting 20 of 100 bytes no longer brings the notification back.
        Intent pause = savedIntent(shadowOf(nm).getNotification(DownloadNotificationManager.START_DOWNLOAD_NOTICATION_ID).deleteIntent);
        Robolectric.buildService(PauseDownloadNotificationService.class, pause).startCommand(0, 1);
        manager.hideStartDownload();
        manager.onBytesTransfered(null, 20, 100, 0);
        assertNull(shadowOf(nm).getNotification(DownloadNotificationManager.START_DOWNLOAD_NOTICATION_ID));
    }

    @Test
    public void newContentNotificationOpensTheSlotMarksItSeenAndSetsTheBadge() throws Exception {
        TestBackend.readyToSync();
        PlaylistController.addSubscribedSlot("101");
        addBadgeLauncher();
        // Puts the last activity 31 minutes (1,860,000 ms) in the past before the sync runs.
        Cache.getProps().setLastActivityTime(System.currentTimeMillis() - 31 * 60 * 1000);

        // The worker runs on its own thread so this thread can keep draining the main looper,
        // where the notification and badge work is posted.
        new Thread() {
            @Override
            public void run() {
                new PrepareWorkerNoThread().run();
            }
        }.start();
        Notification n = null;
        Intent badge = null;
        // Up to 300 rounds of 100 ms looper time plus 50 ms real sleep. The loop ends at the first
        // badge broadcast, and n is reread each round, so it holds notification 101 as posted by
        // then.
        for (int i = 0; i < 300 && badge == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            n = shadowOf(nm).getNotification(101);
            badge = badge();
        }
        assertNotNull(n);
        assertEquals(DownloadNotificationManager.NotificationChannelNewContentId, n.getChannelId());
        assertNull(shadowOf(nm).getNotification(DownloadNotificationManager.START_DOWNLOAD_NOTICATION_ID));
        Intent open = savedIntent(n.contentIntent);
        assertEquals(SlotActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("101", open.getStringExtra("mSlotId"));
        Clip clip = Cache.getClipFromEntryId(open.getStringExtra("mClipId"));
        assertEquals("101", clip.getSlotId());
        assertTrue(badge.getIntExtra("badge_count", 0) > 0);
        // The badge must equal the newest-clip count RemoteDataProgram reports, not merely be
        // positive.
        assertEquals(RemoteDataProgram.getInstance().getNewestClipsCount(app), badge.getIntExtra("badge_count", 0));

        // Dismissing the notification fires SLOT_OPENED. Running that service records a first view
        // date on the clip and removes notification 101.
        Intent seen = savedIntent(n.deleteIntent);
        assertEquals(SlotOpenedService.SLOT_OPENED, seen.getAction());
        Robolectric.buildService(SlotOpenedService.class, seen).startCommand(0, 1);
        assertTrue(clip.getFirstViewDate() > 0);
        assertNull(shadowOf(nm).getNotification(101));
    }

    @Test
    public void theBadgeCountsEveryNewClip() throws Exception {
        TestBackend.sync("101", "102");
        long now = System.currentTimeMillis();
        // Creation dates step one second apart, newest first. With n clips, now ends n seconds
        // back, and the last activity is set 31 minutes before that, so every clip is newer than
        // it.
        for (Clip clip : Cache.getAllClips()) Cache.setCreationDate(clip, now -= 1000);
        addBadgeLauncher();
        Cache.getProps().setLastActivityTime(now - 31 * 60 * 1000);

        manager.showStartDownload(null);
        // onDownloadStop runs off the main thread while this thread drives the looper.
        new Thread(manager::onDownloadStop).start(); // the download thread reports the stop
        // Up to 200 rounds, about 20 s of looper time and 10 s of real sleep.
        for (int i = 0; i < 200 && badge() == null; i++) { // the icons load through the main looper, with delays
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals(4, badge().getIntExtra("badge_count", 0));
    }

    /** A launcher that takes the badge broadcast, so the app sends it. */
    private void addBadgeLauncher() {
        // Only packageName and name are filled in, which is enough for the package manager to
        // resolve the BADGE intent to this entry.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "launcher.example";
        launcher.activityInfo.name = "launcher.example.BadgeReceiver";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(BADGE), launcher);
    }

    /** The last badge broadcast the app sent; null before the first. */
    private Intent badge() {
        Intent badge = null;
        for (Intent b : shadowOf(app).getBroadcastIntents()) if (BADGE.equals(b.getAction())) badge = b;
        return badge;
    }
}
