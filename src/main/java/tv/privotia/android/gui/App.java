/*
 * Acts as the Android Application. It sets up Firebase, InfoOnline, the bitmap helper, the
 * broadcast receiver and the player user agent, and follows foreground state through its own
 * activity lifecycle callbacks. Static battery and background accessors use the running App when
 * the process Application is an App, and otherwise an AppWrapper passed to setInstance, so a
 * different host Application can embed this code. Returning to the foreground sends tracking,
 * rechecks the advertising id and may start an update download or a Hotsplots check. When the UI
 * is hidden, onTrimMemory marks the app as in background and starts a manual download.
 */
package tv.privotia.android.gui;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.text.format.DateUtils;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.Privotia;
import tv.privotia.android.api.player.datasource.PrivotiaDataSourceFactory;
import tv.privotia.android.controller.AppInfoController;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.core.receiver.PrivotiaBroadcastReceiver;
import tv.privotia.android.extra.ExtraManagerHelper;
import tv.privotia.android.gui.util.FirebaseHelper;
import tv.privotia.android.hotsplots.HotsplotsHelper;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.util.DebugHelper;
import tv.privotia.android.util.LiveTracker;
import tv.privotia.android.util.PreferenceManager;
import tv.privotia.android.util.Tracker;
import tv.privotia.android.util.UserRegistration;

/**
 * The main application class.
 *
 * handle broadcast receiver, battery status, app background status, ...
 */
public class App extends Application implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {


    /**
     * Records which activity callback ran last; onTrimMemory reads it to decide whether the UI is
     * really gone.
     */
    public enum LiveCycleState {
        Start,
        Resume,
        Pause,
        Stop,
        Destroy,
        Create
    }
    /**
     * Starts as Destroy, so a trim before any activity appears counts as not visible.
     */
    public LiveCycleState stateOfLifeCycle=LiveCycleState.Destroy;

    /**
     * Set by onCreate or setInstance. The static helpers use the App branch only when this holds
     * an App.
     */
    public static Application instance;
    /**
     * Used when the process Application is not an App; setInstance dereferences it immediately, so
     * it must not be null there.
     */
    public static AppWrapper appWrapper;
    /**
     * Zero means never set, so isWriteToStorageChecked returns false until setWriteToStorageChecked
     * is called.
     */
    public static long writeToStorageCheckedTime = 0;

    /**
     * Updated on every activity resume with the fully qualified class name.
     */
    public String mCurrentActivityName = "";
    public static Privotia.AppGlue appGlue;
    // A bandwidth meter shared between the different HttpDataSource instances.
    public static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

    /**
     * Null until onCreate runs, so buildHttpDataSourceFactory called earlier would pass a null
     * user agent.
     */
    public String mUserAgent;

    /**
     * Runs off the main thread. It compares the stored advertising ids with the current Google ad
     * id and re-registers them when needed.
     */
    public static class CheckForChangedAdIds extends Thread {
        private CheckForChangedAdIds() {}

        @Override
        public void run() {
            try {
                String registeredADID = PreferenceManager.getString("SP_REGISTERED_AD_ID");
                String registeredBRID = PreferenceManager.getString("SP_REGISTERED_APPBOY_ID");
                String currentADID = AppInfoController.getGoogleAdId(getInstance().getApplicationContext());
                // The Appboy id sent is always empty.
                String currentBRID = "";

                // The very first time we register the google ad id
                if (registeredADID == null  || registeredBRID == null) {
                    UserRegistration.registerAdIds(currentADID, currentBRID);
                } else if (!registeredADID .equals(currentADID) || !registeredBRID .equals("")) {
                    UserRegistration.registerAdIds(currentADID, currentBRID);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Check if we have to check for our google ad id
     */
    public static void checkAdId() {
        // Starts a new thread on every call, with no guard against overlapping checks.
        new App.CheckForChangedAdIds().start();
    }

    /**
     * Entry point when a different Application hosts this code. The receiver is stored in the
     * wrapper, not in the broadcastReceiver field.
     */
    public static void setInstance(Application instance, AppWrapper appWrapper, Privotia.AppGlue appGlue) {
        App.instance = instance;
        App.appWrapper = appWrapper;
        App.appGlue = appGlue;
        App.appWrapper.setBroadcastReceiver(new PrivotiaBroadcastReceiver(instance));
        App.appWrapper.getBroadcastReceiver().setUp(instance);
        AppConfiguration.getInstance().setUpBitmapHelper(instance);
    }

    public static Privotia.AppGlue getAppGlue() {
        return appGlue;
    }

    @Override
    public void onCreate() {
        try {
            // Class.forName initializes AsyncTask here on the main thread before other code can
            // use it; any failure is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }
        super.onCreate();
        // Assigned after super.onCreate, so the static getters return null for anything that runs
        // before this line.
        instance = this;

        AppConfiguration.getInstance().setUpFirebase(this);

        // Registers this object so the activity callbacks below drive foreground and background
        // tracking.
        this.registerActivityLifecycleCallbacks(this);

        // Kept in a field so onTerminate can unregister it.
        this.broadcastReceiver = new PrivotiaBroadcastReceiver(this);
        this.broadcastReceiver.setUp(this);

        AppConfiguration.getInstance().setUpInfoOnline(this);
        AppConfiguration.getInstance().setUpBitmapHelper(this);

        mUserAgent = Util.getUserAgent(this, "privotia");

        // Checks the advertising id once per process start, as well as on each return to the
        // foreground.
        checkAdId();

        // Register the Appboy lifecycle callback listener.
        ExtraManagerHelper.getInstance().registerAppboyLifecycleCallbackListener(this);
    }

    /**
     * MultiDex must be installed here, before onCreate, so classes from secondary dex files can be
     * loaded.
     */
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /** Returns a {@link DataSource.Factory}. */
    public DataSource.Factory buildDataSourceFactory(String mediaName, boolean useCache, /* @Nullable */ TransferListener<? super DataSource> listener) {
        // DefaultDataSourceFactory serves file, asset and content URIs itself and passes http and
        // https URIs to the Privotia factory; both get the same listener.
        return new DefaultDataSourceFactory(this, listener, buildHttpDataSourceFactory(mediaName, useCache, listener));
    }

    /**
     * Return a {@link PrivotiaDataSourceFactory}.
     *
     * @param mediaName The name of the media file to be used.
     * @param useCache If the cache should be used to load and store data.
     * @param listener An optional {@link TransferListener}.
     * @return A new Privotia data source factory instance.
     */
    public PrivotiaDataSourceFactory buildHttpDataSourceFactory(String mediaName, boolean useCache, /* @Nullable */ TransferListener<? super DataSource> listener) {
        return new PrivotiaDataSourceFactory(mUserAgent, mediaName, useCache, listener);
    }

    private void setCurrentActivityName(String currentActivityName) {
        mCurrentActivityName = currentActivityName;
    }

    public String getCurrentActivityName() {
        return mCurrentActivityName;
    }

    public static DefaultBandwidthMeter getBandwidthMeter() {
        return BANDWIDTH_METER;
    }

    /**
     * 70 * 1024 * 1024 = 73,400,320 bytes, compared with the heap limit from maxMemory.
     */
    private static final long MINIMUM_MEMORY_THRESHOLD = 70 * 1024 * 1024; // 70 MB
    public static boolean isLowMemoryDevice() {
        return Runtime.getRuntime().maxMemory() < MINIMUM_MEMORY_THRESHOLD;
    }

    public static Application getInstance() {
        return instance;
    }

    /**
     * Treated as charging until a setter runs, yet isBatteryCharging returns false when neither an
     * App nor a wrapper exists.
     */
    public boolean batteryCharging = true;
    public static boolean isBatteryCharging() {
        if (instance != null && instance instanceof App) {
            return ((App) instance).isBatteryChargingInternal();
        }

        if (appWrapper != null) {
            return appWrapper.isBatteryChargingInternal();
        }

        return false;
    }
    private boolean isBatteryChargingInternal() {
        return batteryCharging;
    }

    /**
     * Writes to both the App and the wrapper when both exist, unlike setIsInBackground, which
     * writes to only one of them.
     */
    public static void setBatteryCharging(boolean loading) {
        if (instance != null && instance instanceof App) {
            ((App) instance).setBatteryChargingInternal(loading);
        }

        if (appWrapper != null) {
            appWrapper.setBatteryChargingInternal(loading);
        }
    }
    public void setBatteryChargingInternal(boolean loading) {
        batteryCharging = loading;
    }

    /**
     * -1 until setBatteryLevel runs. getBatteryLevel returns 0 only when neither an App nor a
     * wrapper exists.
     */
    public int batteryLevel = -1;
    public static int getBatteryLevel() {
        if (instance != null && instance instanceof App) {
            return ((App) instance).getBatteryLevelInternal();
        }

        if (appWrapper != null) {
            return appWrapper.getBatteryLevelInternal();
        }

        return 0;
    }
    private int getBatteryLevelInternal() {
        return batteryLevel;
    }

    public static void setBatteryLevel(int level) {
        if (instance != null && instance instanceof App) {
            ((App) instance).setBatteryLevelInternal(level);
        }

        if (appWrapper != null) {
            appWrapper.setBatteryLevelInternal(level);
        }
    }
    public void setBatteryLevelInternal(int level) {
        batteryLevel = level;
    }

    /**
     * Starts true, so the first activity creation counts as coming to the foreground.
     */
    public boolean mWasInBackground = true;
    public static boolean isInBackground() {
        if (instance != null && instance instanceof App) {
            return ((App) instance).mWasInBackground;
        }

        if (appWrapper != null) {
            return appWrapper.isInBackground();
        }

        return true;
    }

    /**
     * The wrapper is updated only when the instance is not an App.
     */
    public static void setIsInBackground(boolean mWasInBackground) {
        if (instance != null && instance instanceof App) {
            ((App) instance).mWasInBackground = mWasInBackground;
        } else {
            if (appWrapper != null) {
                appWrapper.setIsInBackground(mWasInBackground);
            }
        }
    }

    /**
     * If the system clock moves backward past the stored time, the difference is negative and this
     * returns true.
     */
    public static boolean isWriteToStorageChecked() {
        // True within the hour after the last setWriteToStorageChecked, for example at 59 minutes.
        if (System.currentTimeMillis() - writeToStorageCheckedTime < DateUtils.HOUR_IN_MILLIS) {
            return true;
        }
        return false;
    }

    public static void setWriteToStorageChecked() {
        writeToStorageCheckedTime = System.currentTimeMillis();
    }

    @Override
    public void onTerminate() {
        // Uses the field set in onCreate; on the setInstance path the receiver is held by the
        // wrapper instead.
        unregisterReceiver(this.broadcastReceiver);
        // Clears the static reference, so the static helpers then fall back to appWrapper.
        this.instance = null;
        super.onTerminate();
    }

    ////////////////////////////////////////////////////////////////
    ///////////// Lifecycle
    ////////////////////////////////////////////////////////////////

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Whichever of create or resume comes first after a stay in the background does the
        // foreground work; it clears the flag for the other.
        checkOnForeground();
        FirebaseHelper.createAnalyticsInstance(activity);
        stateOfLifeCycle=LiveCycleState.Create;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        stateOfLifeCycle=LiveCycleState.Start;
        // Paired with onInfoOnlineSessionStop in onActivityStopped.
        AppConfiguration.getInstance().onInfoOnlineSessionStart();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        checkOnForeground();
        setCurrentActivityName(activity.getClass().getName());
        stateOfLifeCycle=LiveCycleState.Resume;
        // Runs the check only when the heap limit is under 70 MB.
        if(isLowMemoryDevice()) {
            Runtime rr = Runtime.getRuntime();
            long totalMemory = rr.totalMemory();
            long maxMemory = rr.maxMemory();
            if(maxMemory>0) {
                // totalMemory is the whole heap reserved so far, including its free part, so this
                // overstates live use.
                long memoryInUse = totalMemory;
                long rawMemoryPercentageUse = (long) ((((float) memoryInUse / (float) maxMemory) * 100f));
                String msg = "totalMemory:" + java.lang.Long.toString(totalMemory) + ": " + rawMemoryPercentageUse + "%";
                // Example: a 64 MB limit with 60 MB reserved gives 93 percent, which requests a
                // garbage collection.
                if ((rawMemoryPercentageUse >= 90))
                    System.gc();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        stateOfLifeCycle=LiveCycleState.Pause;
        try {
            // Saves the last activity time and persists app values on every pause; any exception
            // is ignored.
            Cache.getProps().setLastActivityTime(System.currentTimeMillis());
            Cache.updateAppValues();
        } catch (Exception e) {

        }
    }
    @Override
    public void onActivityStopped(Activity activity) {
        stateOfLifeCycle=LiveCycleState.Stop;
        AppConfiguration.getInstance().onInfoOnlineSessionStop();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        stateOfLifeCycle=LiveCycleState.Destroy;
    }

    ////////////////////////////////////////////////////////////////
    ///////////// Background
    ////////////////////////////////////////////////////////////////

    /**
     * fetch new state only if we are in background
     */
    private void checkOnForeground() {
        // Only the first call after a stay in the background tracks the app opening, restarts the
        // ad id check and runs one of the branches below. With a valid pid, a TV app gets the
        // update download; otherwise, if Hotsplots is supported, the Hotsplots status is checked.
        if(isInBackground()) {
            Tracker.addTrackingDataEventApplicationOpen();
            LiveTracker.trackAppStart(true);
            checkAdId();
            if(AppConfiguration.getInstance().isTvApp()&&isPidValid(Cache.getProps().getPid())){
                DownloadController.getDownloadController().startManualDownloadForUpdate();
            } else if (AppConfiguration.getInstance().supportsHotsplots()&&isPidValid(Cache.getProps().getPid())){
                HotsplotsHelper.getInstance().checkHotsplotsStatus();
            }
        }
        // Always clears the flag, so later calls skip the work until onTrimMemory sets it again.
        setIsInBackground(false);
    }

    public static boolean isPidValid(String pPid)  {
        // The trimmed length must be over 6: "1234567" passes, " 123456 " trims to 6 and fails.
        return (pPid!=null&&pPid.trim().length()>6);
    }

    /**
     * called by the system when memory should be trimmed
     * - starts manual download once the UI is hidden
     */
    @Override
    public void onTrimMemory (int level) {
        String logMessage = "onTrimMemory: " + stateOfLifeCycle.toString() +  ", level: " + level;
        super.onTrimMemory(level);
        // Acts only when the whole UI has gone out of view, not on other trim levels.
        if (level==TRIM_MEMORY_UI_HIDDEN) {
            if(AppInfoController.IS_DEBUG)
                DebugHelper.log("App", "trying to start playlist request on UI hidden");
            // Marks the app as in background only when the last callback was pause, stop or
            // destroy. The close event fires only on the change from foreground.
            if(stateOfLifeCycle==LiveCycleState.Pause||stateOfLifeCycle==LiveCycleState.Stop||stateOfLifeCycle==LiveCycleState.Destroy){
                if ( !App.isInBackground() ) {
                    Tracker.addTrackingDataEventApplicationClose();
                }
                App.setIsInBackground(true);
            }
            // Starts the manual download on every UI-hidden trim, whatever the state above. The
            // flag is true when the connection is not a Hotsplots one.
            DownloadController
                    .getDownloadController()
                    .startManualDownload(
                    this, !HotsplotsHelper.getInstance().isHotsplotsConnection()
            );

            // Reset plain http flag.
            PreferenceManager.resetUsePlainHttp();
        }
    }

    /**
     * Set only by onCreate; the setInstance path leaves it null.
     */
    public PrivotiaBroadcastReceiver broadcastReceiver;

    /**
     * Lets a host Application that is not an App hold battery state, background state and the
     * receiver on behalf of the static helpers.
     */
    public interface AppWrapper {
        int getBatteryLevelInternal();
        boolean isBatteryChargingInternal();
        boolean isInBackground();
        void setBatteryChargingInternal(boolean loading);
        void setBatteryLevelInternal(int level);
        void setIsInBackground(boolean wasInBackground);
        PrivotiaBroadcastReceiver getBroadcastReceiver();
        void setBroadcastReceiver(PrivotiaBroadcastReceiver broadcastReceiver);
    }

}
