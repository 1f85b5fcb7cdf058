/*
 * Runs scheduled and manual downloads as an Android service that hands each start request to a
 * background handler thread, keeps the device and Wi-Fi awake while a download runs, and schedules
 * the next run. onStart posts a message, and ServiceHandler.handleMessage checks the account,
 * storage, battery and Wi-Fi before running PrepareWorkerNoThread synchronously. The handler then
 * blocks on runningLock until onDownloadStop or onError calls notifyHandleMessage, or until no
 * bytes have arrived for two minutes. Static flags (notRunning, manualDownload, loadPlaylist,
 * notiyfied, shortErrorTimerCount) are shared between the caller threads, the callbacks and the
 * handler thread. Every timer method picks between a JobController job on API 26 and later and an
 * AlarmManager alarm below it.
 */
package tv.privotia.android.util.download;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.R;
import tv.privotia.android.api.util.InstantAppHelper;
import tv.privotia.android.controller.DeviceInfoController;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.controller.JobController;
import tv.privotia.android.gui.App;
import tv.privotia.android.gui.notification.DownloadNotificationManager;
import tv.privotia.android.playlist.PlaylistCallback;
import tv.privotia.android.playlist.PrepareWorkerNoThread;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.playlist.data.Entry;
import tv.privotia.android.util.AppState;
import tv.privotia.android.util.LiveTracker;
import tv.privotia.android.util.Util;
import tv.privotia.android.util.error.ErrorCallback;
import tv.privotia.android.util.error.ErrorHandler;
import tv.privotia.android.util.stream.InputException;

/**
 * Registered as a callback with both DownloadController and ErrorHandler in onCreate, so download
 * progress and errors reach this service while the handler thread waits.
 */
@SuppressLint("Wakelock")
public class DownloadService extends Service implements PlaylistCallback,
        ErrorCallback {

    /**
     * Stall window in milliseconds for onBytesTransfered: progress is measured once per two
     * minutes.
     */
    public static final int TRANSFER_THRESHOLD = 120 * 1000;

    // 30 minuten
    public static final int ERROR_INTERVAL = 60 * 1000 * 30;
    // 5  minuten
    public static final int SHORT_ERROR_INTERVAL = 60 * 1000 * 5;
    // 5  minuten
    public static final int AUTOSTART_DELAY = 60 * 1000 * 5;
    // 2 minuten
    public static final int DOWNLOAD_TIMEOUT_ERROR_INTERVAL = 60 * 1000 * 2;

    /**
     * Intent extra keys; a start carrying either one only re-arms the autostart timer and does not
     * download at once.
     */
    public static final String AUTOSTART = "AUTOSTART";
    public static final String WIFI_CONNECTED = "WIFI_CONNECTED";

    /**
     * Counts consecutive short retries after stream errors; onError allows a short retry only
     * while this is below 3, and every other timer method resets it to 0.
     */
    public static int shortErrorTimerCount = 0;

    public volatile ServiceHandler mServiceHandler;
    public volatile Looper mServiceLooper;
    public Long startOffset;
    /**
     * Set in onCreate and cleared in onDestroy, so it is null while the service is not alive.
     */
    public static DownloadService instance = null;
    /**
     * Time of the latest progress callback in milliseconds; 0 means no progress was seen since the
     * last parse start, stop or error, and the handler's stall check is skipped then.
     */
    public long lastBytesTransferredTime = 0;
    public String currentEntry = null;
    public WifiManager.WifiLock wifiLock;
    public PowerManager.WakeLock wl;
    public PowerManager pm;

    /**
     * A false value applies to one handler run only; handleMessage sets it back to true after
     * passing it on.
     */
    public static boolean loadPlaylist = true;

    /**
     * Monitor used by the handler thread to wait for the end of a download and by
     * notifyHandleMessage to wake it.
     */
    public static final Object runningLock = new Object();

    /**
     * True while no handleMessage run is active; onStart reads it to decide between a fresh start
     * and waking a waiting run.
     */
    public static boolean notRunning = true;

    public static DownloadService getInstance() {
        return instance;
    }

    /**
     * Set by callers for a user-started download; it bypasses the DownloadAtStart preference and
     * the Wi-Fi-only rule for one run and is cleared once that run begins.
     */
    public static boolean manualDownload = false;

    /**
     * Records that a wake-up happened, so a notify that comes before the handler reaches wait() is
     * not lost.
     */
    public static boolean notiyfied = false;

    /**
     * Releasing first keeps at most one wake lock referenced by wl, so a repeated start does not
     * leak a held lock.
     */
    private void acquireWakeLock() {
        releaseWakeLock();
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "Downloadservice");
        wl.acquire();
    }

    /**
     * Any RuntimeException from release is swallowed and wl is cleared regardless, so callers can
     * call this when no lock is held.
     */
    private void releaseWakeLock() {
        try {
            if ((wl != null) && wl.isHeld()) {
                wl.release();
            }
        } catch (RuntimeException ex) {
        }
        wl = null;
    }

    /**
     * True only when no download is running and, once the App instance exists, the device is
     * charging or the battery level is acceptable; without an App instance only the downloading
     * state counts.
     */
    public static boolean isDownloadAble() {
        boolean dl = DownloadController.getDownloadController().isDownloading();

        Application app = App.getInstance();

        if (app == null) {
            return !dl;
        }

        return !dl && (App.isBatteryCharging() || DeviceInfoController
                .isBatteryLevelOK());
    }

    /**
     * Sets the flag before notifyAll under the same lock, so a waiter checking the flag under
     * runningLock sees either the flag or the notify.
     */
    public static void notifyHandleMessage() {
        synchronized (runningLock) {
            notiyfied = true;
            runningLock.notifyAll();
        }
    }

    /**
     * Uses request code 0 and the same service intent every time, so the PendingIntent matches the
     * earlier one and AlarmManager.set replaces any pending alarm rather than adding another.
     */
    public static synchronized void setAlarm(Context context, long interval) {
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(ALARM_SERVICE);

        PendingIntent pintent = PendingIntent.getService(
                context.getApplicationContext(), 0,
                new Intent(context.getApplicationContext(),
                        DownloadService.class), 0);

        // The elapsed-realtime clock with WAKEUP fires even if the wall clock changes or the
        // device sleeps.
        long time = SystemClock.elapsedRealtime() + interval;
        if (alarmManager != null) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, pintent);
        }
    }

    public static void setLoadPlaylist(boolean loadPlaylist) {
        DownloadService.loadPlaylist = loadPlaylist;
    }

    public static void setManualDownload(boolean md) {
        manualDownload = md;
    }

    /**
     * Schedules a run AUTOSTART_DELAY later, but only when the DownloadAtStart preference is on
     * and the app is not an instant app.
     */
    public static synchronized void setTimerAutostart(Context context) {
        shortErrorTimerCount = 0;

        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "DownloadAtStart", false) && !InstantAppHelper.isInstantApp()) {
            //Alarm
            if (Build.VERSION.SDK_INT >= 26) {
                JobController.getInstance().scheduleDownload(context,
                        AUTOSTART_DELAY);
            } else {
                setAlarm(context, AUTOSTART_DELAY);
            }
        }
    }

    /**
     * Schedules a run ERROR_INTERVAL later under the same preference and instant-app conditions,
     * and clears the short-retry count.
     */
    public static synchronized void setTimerError(Context context) {
        shortErrorTimerCount = 0;

        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "DownloadAtStart", false) && !InstantAppHelper.isInstantApp()) {
            //Alarm
            if (Build.VERSION.SDK_INT >= 26) {
                JobController.getInstance().scheduleDownload(context,
                        ERROR_INTERVAL);
            } else {
                setAlarm(context, ERROR_INTERVAL);
            }
        }
    }

    /**
     * Increments the short-retry count only when a retry is actually scheduled, so with the
     * preference off the count stays unchanged.
     */
    public static synchronized void setTimerErrorShort(Context context) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "DownloadAtStart", false) && !InstantAppHelper.isInstantApp()) {
            shortErrorTimerCount++;

            if (Build.VERSION.SDK_INT >= 26) {
                JobController.getInstance().scheduleDownload(context,
                        SHORT_ERROR_INTERVAL);
            } else {
                setAlarm(context, SHORT_ERROR_INTERVAL);
            }
        }
    }

    /**
     * Unlike the other timer methods, this one does not check for an instant app.
     */
    public static synchronized void setTimerSuccess(Context context) {
        shortErrorTimerCount = 0;

        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "DownloadAtStart", false)) {
            long intervall = Cache.getProps().getScheduleInterval();

            // Falls back to ERROR_INTERVAL when the configured interval is not positive or exceeds
            // six hours (21,600,000 ms); for example, a value of 0 or 25,000,000 becomes
            // 1,800,000.
            if (intervall <= 0 || intervall > 1000 * 60 * 60 * 6) {
                intervall = ERROR_INTERVAL;
            }

            if (Build.VERSION.SDK_INT >= 26) {
                JobController.getInstance().scheduleDownload(context, intervall);
            } else {
                setAlarm(context, intervall);
            }
        }
    }

    @Override
    public void onConnectionPrepared() {
    }

    /**
     * Detects slow transfers: each time the stall window has elapsed, the offset is compared with
     * the offset recorded at the start of the window.
     */
    @Override
    public void onBytesTransfered(Entry entry, long offset, long length,
                                  long speed) {
        try {
            lastBytesTransferredTime = System.currentTimeMillis();

            // A change of entry resets startOffset, so progress is never measured across two
            // different files.
            if (currentEntry != null) {
                if (!currentEntry.equals(entry.getLocalUrl())) {
                    currentEntry = entry.getLocalUrl();
                    startOffset = offset;
                }
            } else {
                currentEntry = entry.getLocalUrl();
                startOffset = offset;
            }

            if (speed != 0) {
                // speed is used here as a millisecond timestamp: the check fires once more than
                // TRANSFER_THRESHOLD has passed since it.
                if ((System.currentTimeMillis() - speed) > TRANSFER_THRESHOLD) {
                    if ((offset != 0) && (startOffset != 0)) {
                        // Example: startOffset 1,000,000 and offset 1,015,000 give 15,000, which
                        // is below 20,000, so an error is reported while a download is active.
                        if (((offset - startOffset) < 20000) &&
                                (DownloadController.getDownloadController()
                                        .isDownloading())) {// then <
                            // 2kbit/s
                            tv.privotia.android.util.error.Error error = new tv.privotia.android.util.error.Error(
                                    8,
                                    App.getInstance().getResources().getString(R.string.failure_transfer_too_slow),
                                    "DLService 496, DLrate zu langsam", null);
                            ErrorHandler.getInstance().handleError(error);
                        }
                    }

                    // Starts the next measuring window from the current offset whether or not an
                    // error was raised.
                    startOffset = offset;
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onBookmark(Clip clip) {
    }

    @Override
    public void onDownloadPrepareStart() {
    }

    @Override
    public void onPlaylistParsingStarted() {
        // Clearing these at parse start keeps the handler's stall check from firing before the
        // first bytes of the new run arrive.
        currentEntry = null;
        lastBytesTransferredTime = 0;
    }

    @Override
    public void onPlaylistParsingFinished(boolean success) {
    }

    @Override
    public void onPrepared() {
    }

    @Override
    public void onEntryAdded(String description, int length) {
    }

    @Override
    public void onDownloadFileNoSpace(Entry entry) {
    }

    @Override
    public void onEntriesDeleted() {
    }

    @Override
    public void onEntrySelect(String currentId) {
    }

    @Override
    public void onEntryPlay(String currentId) {
    }

    @Override
    public void onEntryState(String state) {
    }

    @Override
    public void onDownloadFinished(Entry entry) {
    }

    @Override
    public void onDownloadStart() {
        // Clears any stored error once a new download actually begins.
        Cache.setError(null);
    }

    /**
     * Ends a finished download: it schedules the next regular run, wakes the waiting handler,
     * releases both locks and stops the service.
     */
    @Override
    public void onDownloadStop() {
        try {
            currentEntry = null;
            lastBytesTransferredTime = 0;

            setTimerSuccess(this);
            notifyHandleMessage();

            if (wifiLock != null) {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
                wifiLock = null;
            }

            if (wl != null) {
                if (wl.isHeld()) {
                    wl.release();
                }
                wl = null;
            }

            stopSelf();
        } catch (RuntimeException ex) {
        }
    }

    @Override
    public void onError(tv.privotia.android.util.error.Error error) {
        try {
            Cache.getProps().setErrorShow(false);
            Cache.setError(error);

            currentEntry = null;
            lastBytesTransferredTime = 0;

            // bei Stream-Fehlern bis zu dreimal nach kurzer Pause erneut versuchen
            if ((error.getException() instanceof InputException)
                    && (shortErrorTimerCount < 3)) {
                setTimerErrorShort(this);
            } else {
                setTimerError(this);
            }

            notifyHandleMessage();

            if (wifiLock != null) {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
                wifiLock = null;
            }

            if (wl != null) {
                if (wl.isHeld()) {
                    wl.release();
                }
                wl = null;
            }
        } catch (Exception ex) {
        }
    }

    public void onDestroyNM() {
    }

    /**
     * Creates the HandlerThread whose Looper runs ServiceHandler, so the blocking download work
     * stays off the main thread.
     */
    @Override
    public void onCreate() {
        try {
            pm = (PowerManager) getSystemService(Service.POWER_SERVICE);

            instance = this;
            HandlerThread thread = new HandlerThread(
                    "DownloadService");
            thread.start();

            DownloadController.getDownloadController().addCallback(this);
            ErrorHandler.getInstance().addCallback(this);

            // Get the HandlerThread's Looper and use it for our Handler

            mServiceLooper = thread.getLooper();
            mServiceHandler = new ServiceHandler(mServiceLooper);
        } catch (Throwable tex) {
            // Any failure during setup is reported as error 13 through ErrorHandler rather than
            // thrown.
            tv.privotia.android.util.error.Error error = new tv.privotia.android.util.error.Error(
                    13, getResources()
                    .getString(
                            R.string.programlist_dialog_start_download_failure),
                    "Downloadservice wird nicht gestartet. DownloadService 342",
                    null);
            ErrorHandler.getInstance().handleError(error);
        }
    }

    /**
     * Unregisters both callbacks before quitting the looper, so no download event reaches a
     * service being torn down.
     */
    @Override
    public void onDestroy() {
        DownloadController.getDownloadController().removeCallback(this);
        ErrorHandler.getInstance().removeCallback(this);

        onDestroyNM();

        mServiceLooper.quit();
        instance = null;

        try {
            if (wifiLock != null) {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
                wifiLock = null;
            }

            if (wl != null) {
                if (wl.isHeld()) {
                    wl.release();
                }
                wl = null;
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // setTimerError arms a 30-minute run as a fallback in case this run schedules nothing
        // else, but it also zeroes the short-retry count, so the count is saved and restored
        // around it.
        int shortCount = shortErrorTimerCount;
        setTimerError(this);
        shortErrorTimerCount = shortCount;

        // Drops start messages still queued, so several quick starts lead to a single handler run.
        mServiceHandler.removeMessages(1);

        // On API 26 and later the notification is always shown when the service starts; below that
        // only when the configuration asks for it.
        if (Build.VERSION.SDK_INT >= 26 || AppConfiguration.getInstance()
                .isShowAllwaysDownloadNotofication()) {
            DownloadNotificationManager.getInstance().showStartDownload(this);
        }

        if (notRunning) {// setze ihn neu

            // A null intent while idle does nothing beyond the fallback timer and the
            // notification.
            if (intent != null) {
                if ((intent.getExtras() != null) && ((intent.getExtras()
                        .getBoolean(AUTOSTART)) || (intent.getExtras()
                        .getBoolean(WIFI_CONNECTED)))) {

                    setTimerAutostart(this);
                } else {
                    // The wake lock is taken before posting, so the device stays awake until the
                    // handler releases it or a download stop or error does.
                    acquireWakeLock();
                    Message msg = mServiceHandler.obtainMessage();
                    msg.what = 1;
                    msg.arg1 = startId;
                    msg.obj = intent.getExtras();
                    mServiceHandler.sendMessage(msg);
                }
            }
        } else {
            // With a run already active and no download running, the waiting handler is woken, and
            // a new message is queued behind it to start again.
            if (!DownloadController.getDownloadController().isDownloading()) {
                notifyHandleMessage();
                Message msg = mServiceHandler.obtainMessage();
                msg.what = 1;
                msg.arg1 = startId;
                msg.obj = (intent != null) ? intent.getExtras() : null;
                mServiceHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Processes start messages one at a time on the service's looper; each run may block until its
     * download ends.
     */
    public final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Returns true without checking when the instant-app environment does not support the
         * Wi-Fi state feature; otherwise true only if a Wi-Fi lock could be obtained.
         */
        private boolean getWifiLock() {
            boolean wifiIsActive = true;
            if (InstantAppHelper
                    .isSupportedInstantAppFeature(InstantAppHelper.Feature.WifiState)) {
                boolean wifiActiveCheck = Util.isWifiActiveCheck();
                try {
                    if (wifiLock != null) {
                        if (wifiLock.isHeld()) {
                            wifiLock.release();
                        }
                        wifiLock = null;
                    }
                    // When Wi-Fi is not active, the code asks to reassociate before locking; any
                    // exception leaves wifiLock null, which counts as no Wi-Fi.
                    if (wifiActiveCheck) {
                        wifiLock = Util.lockWifi();
                    } else {
                        wifiLock = Util.reassociateAndLockWifi();
                    }
                } catch (Exception ex) {
                    wifiLock = null;
                }

                if (wifiLock == null) {
                    wifiIsActive = false;
                }
            }
            return wifiIsActive;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // Without a pid there is nothing to download, so the wake lock from onStart is
                // released and the run ends.
                if (("".equals(Cache.getProps().getPid()))) {
                    releaseWakeLock();
                    return;
                }

                // The download path runs only when noMemoryCard reports false; otherwise the wake
                // lock is released.
                if (!DeviceInfoController.noMemoryCard()) {
                    notRunning = false;

                    SharedPreferences prefs = PreferenceManager
                            .getDefaultSharedPreferences(DownloadService.this);
                    boolean automaticDownload;

                    //Prüfen ob im Hintergrund schon wegen BatteryLevel unterbrochen wurde
                    if (!manualDownload) {
                        // Only automatic runs reset the ignore flag; a manual run keeps its
                        // previous value.
                        AppState.setBatteryLevelIgnore(false);
                    }

                    // Saved before manualDownload is cleared below, so the Wi-Fi-only check still
                    // knows this run was manual.
                    boolean manual = manualDownload;

                    automaticDownload = (prefs.getBoolean("DownloadAtStart",
                            false)) || (manualDownload);

                    if (automaticDownload) {
                        manualDownload = false;
                        try {
                            boolean downLoadAble = isDownloadAble();

                            if (downLoadAble) {
                                boolean wifiIsActive = getWifiLock();
                                // From API 26 on, the current Wi-Fi state replaces the lock
                                // result, so failing to take the lock alone does not block the
                                // download.
                                if (Build.VERSION.SDK_INT > 25) {
                                    wifiIsActive = Util.isWifiActiveCheck();
                                }

                                // LiveTracking: Trackings verschicken und offenen Trackings vom letzten Mal überprüfen
                                LiveTracker.pingAndVerifyOfflineTrackings();

                                // UseWifiOnly defaults to true, so without the preference an
                                // automatic run needs Wi-Fi; manual runs skip this check.
                                if ((prefs.getBoolean("UseWifiOnly", true))
                                        && !wifiIsActive && !manual) {// no wifi
                                    tv.privotia.android.util.error.Error error = new tv.privotia.android.util.error.Error(
                                            8,
                                            getResources()
                                                    .getString(
                                                            R.string.failure_no_wlan_found),
                                            " kein wlan vorhanden. DownloadService 203",
                                            null);
                                    ErrorHandler.getInstance().handleError(error);
                                } else {
                                    PrepareWorkerNoThread thread = new PrepareWorkerNoThread();
                                    thread.setLoadPlaylist(loadPlaylist);

                                    // loadPlaylist = false gilt nur für einen Durchlauf
                                    if (!loadPlaylist) {
                                        loadPlaylist = true;
                                    }

                                    synchronized (runningLock) {
                                        notiyfied = false;
                                    }

                                    // run() is called directly, so preparation happens on this
                                    // handler thread and later start messages queue until it
                                    // returns.
                                    thread.run();

                                    if (DownloadController
                                            .getDownloadController()
                                            .isDownloading()) {
                                        boolean wait = true;

                                        // The notiyfied flag tells a notifyHandleMessage call
                                        // apart from the two-minute wait timing out, so each
                                        // timeout turns into a stall check rather than an exit. It
                                        // is cleared under the lock before the run starts, so only
                                        // a notify sent during this run counts.
                                        while (wait) {
                                            synchronized (runningLock) {
                                                if (!notiyfied) {
                                                    // Waits at most two minutes at a time; waking
                                                    // without the flag means the wait timed out, and the
                                                    // loop checks for a stall.
                                                    runningLock
                                                            .wait(DOWNLOAD_TIMEOUT_ERROR_INTERVAL);
                                                }
                                                if (notiyfied) {
                                                    wait = false;
                                                } else {
                                                    wait = true;
                                                }
                                            }

                                            // With no recorded progress, a timeout only loops
                                            // again, so the wait lasts until a stop or error
                                            // notifies.
                                            if (lastBytesTransferredTime != 0) {
                                                if (wait) {
                                                    // Example: last bytes at time t and a wake-up at t
                                                    // plus 2 minutes 1 second exceed the 120,000 ms
                                                    // limit, so an error is raised, the 30-minute timer
                                                    // is set and the loop ends.
                                                    if ((System
                                                            .currentTimeMillis() -
                                                            lastBytesTransferredTime) >
                                                            DOWNLOAD_TIMEOUT_ERROR_INTERVAL) {

                                                        ErrorHandler
                                                                .getInstance()
                                                                .handleError(
                                                                        new tv.privotia.android.util.error.Error(
                                                                                8,
                                                                                App.getInstance()
                                                                                        .getResources()
                                                                                        .getString(R.string.failure_transfer_too_slow),
                                                                                "DLService 203.1min kein Transfer",
                                                                                null));
                                                        wait = false;
                                                        setTimerError(DownloadService.this);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (!DeviceInfoController.isBatteryLevelOK()) {
                                String text = getResources().getString(
                                        R.string.error_tracking_txt_battery_low);
                                // The minimum battery level is appended to the detailed error
                                // text.
                                text += DeviceInfoController.getMinBatteryLeft();
                                tv.privotia.android.util.error.Error error = new tv.privotia.android.util.error.Error(
                                        4, getResources()
                                        .getString(
                                                R.string.failure_battery_low),
                                        text, null);
                                ErrorHandler.getInstance().handleError(error);
                            }
                        } catch (Exception e) {
                        }
                    }

                    // Stops the service when a download is still reported active after the run,
                    // such as after the stall path above ends the wait.
                    if (DownloadController.getDownloadController()
                            .isDownloading()) {
                        stopSelf();
                    }
                } else {
                    releaseWakeLock();
                }
            } finally {
                // Runs on every path, including the early return and the missing-storage branch,
                // so onStart can start a new run afterwards.
                notRunning = true;
            }
        }
    }
}
