/*
 * Checks that broadcasts reaching the app's receiver schedule, skip or stop the sync job, that the
 * scheduled job takes its constraints from the settings, and that running the job really syncs a
 * playlist. Before each test, setUp puts the backend in a ready state, sets the battery to not
 * charging at 80 percent and turns on DownloadAtStart. Errors reported through ErrorHandler go
 * into the errors list, which the second test polls. send delivers each broadcast and drains the
 * main looper so the receiver has run before any assertion, and after each test the catalog load
 * is completed.
 */
package tv.privotia.android.core.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import tv.privotia.android.TestBackend;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.controller.JobController;
import tv.privotia.android.controller.PlaylistController;
import tv.privotia.android.gui.App;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.util.download.DownloadJob;
import tv.privotia.android.util.error.Error;
import tv.privotia.android.util.error.ErrorCallback;
import tv.privotia.android.util.error.ErrorHandler;

/** J21: the app's receiver and the job scheduler start or stop the sync. */
@RunWith(RobolectricTestRunner.class)
public class SyncTriggerTest implements ErrorCallback {

    /**
     * The polling loop reads this list while holding its lock, so every add goes through the
     * synchronized wrapper and cannot break that iteration.
     */
    private final List<Error> errors = Collections.synchronizedList(new ArrayList<Error>());
    private Application app;
    private JobScheduler jobs;

    @Override
    public void onError(Error error) {
        errors.add(error);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        TestBackend.readyToSync();
        App.setBatteryCharging(false);
        App.setBatteryLevel(80);
        // Committed rather than applied, so the value is already written when the first broadcast
        // is handled.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DownloadAtStart", true).commit();
    }

    @After
    public void finishCatalogLoad() throws Exception {
        // Runs after every test, whether it passed or failed.
        TestBackend.finishCatalogLoad();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Robolectric queues broadcast delivery on the main looper, so without idling it the
        // receiver would not have run yet when the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent battery(int status, int level) {
        // The scale is 100, so the level is the percentage: level 40 is read as 40 percent, and
        // the second test reads 20 back through getBatteryLevel.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("status", status).putExtra("level", level).putExtra("scale", 100);
    }

    @Test
    public void localeChangeSchedulesTheSyncJobAndTheJobSyncs() throws Exception {
        PlaylistController.addSubscribedSlot("104");
        send(new Intent(Intent.ACTION_LOCALE_CHANGED));

        // With default settings the job needs an unmetered network and a battery that is not low,
        // and it has no start delay.
        JobInfo job = jobs.getPendingJob(JobController.ALARM_ID);
        assertEquals(DownloadJob.class.getName(), job.getService().getClassName());
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());
        assertTrue(job.isRequireBatteryNotLow());
        assertEquals(0, job.getMinLatencyMillis());

        // The service is built directly instead of being started by the scheduler; posting message
        // 1 to its handler is what starts the sync here.
        DownloadJob service = Robolectric.buildService(DownloadJob.class).create().get();
        service.mServiceHandler.obtainMessage(1).sendToTarget();
        // Up to 200 polls of 100 ms each, about 20 s, until the backend has seen a playlist
        // request and the job is no longer running.
        for (int i = 0; i < 200 && (Backend.lastPlaylistRequest() == null || DownloadJob.isRunning()); i++) Thread.sleep(100);
        // The request must carry slot 104, subscribed at the start, and the cached clip 1042 must
        // belong to that slot.
        assertTrue(Backend.lastPlaylistRequest().contains("\nADDSLOT=104:history\n"));
        assertEquals("104", Cache.getClipFromClipId("1042").getSlotId());
        assertFalse(DownloadJob.isRunning());
    }

    @Test
    public void chargingStartsLowBatteryStopsAndSettingsShapeTheJob() throws Exception {
        ErrorHandler.getInstance().addCallback(this);
        send(battery(BatteryManager.BATTERY_STATUS_CHARGING, 40));
        assertTrue(App.isBatteryCharging());
        assertNotNull(jobs.getPendingJob(JobController.ALARM_ID));
        // After cancelAll, a second identical charging broadcast must not schedule again, because
        // the charging state did not change.
        jobs.cancelAll();
        send(battery(BatteryManager.BATTERY_STATUS_CHARGING, 40));
        assertNull(jobs.getPendingJob(JobController.ALARM_ID));

        // A prepare is marked as started so the discharging broadcast at 20 percent has a download
        // to stop.
        DownloadController.getDownloadController().notifyPrepareStart();
        send(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 20));
        assertFalse(App.isBatteryCharging());
        assertEquals(20, App.getBatteryLevel());
        assertFalse(DownloadController.getDownloadController().isDownloading());
        boolean batteryLow = false;
        // Polls for up to about 5 s for an error of type 4, and holds the list lock while
        // iterating.
        for (int i = 0; i < 50 && !batteryLow; i++) {
            Thread.sleep(100);
            synchronized (errors) {
                for (Error e : errors) batteryLow |= e.type == 4;
            }
        }
        assertTrue(batteryLow);

        // With Wi-Fi-only off and a minimum battery of 99, the job must allow any network, require
        // charging and drop the battery-not-low rule.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("UseWifiOnly", false).putInt("MinBatterie", 99).commit();
        jobs.cancelAll();
        // The last update is set 4 * 3600 * 1000 = 14,400,000 ms (four hours) in the past before
        // the Wi-Fi connection broadcast is sent.
        Cache.getProps().setLastUpdateTime(System.currentTimeMillis() - 4 * 3600 * 1000L);
        send(new Intent("android.net.wifi.supplicant.CONNECTION_CHANGE").putExtra("connected", true));
        JobInfo job = null;
        // Up to 80 polls of 100 ms; a pending job with a nonzero minimum latency is ignored and
        // polled again.
        for (int i = 0; i < 80 && (job == null || job.getMinLatencyMillis() != 0); i++) {
            Thread.sleep(100);
            job = jobs.getPendingJob(JobController.ALARM_ID);
        }
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        assertTrue(job.isRequireCharging());
        assertFalse(job.isRequireBatteryNotLow());
    }
}
