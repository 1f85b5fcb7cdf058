package tv.privotia.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

import backend.Backend;
import tv.privotia.android.api.catalog.Catalog;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.controller.PlaylistController;
import tv.privotia.android.gui.welcome.RegHelper;
import tv.privotia.android.playlist.PrepareWorkerNoThread;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.util.Util;

/** Starts the backend stand-in for a test and registers a user through the app's own RegHelper. */
public final class TestBackend {

    private TestBackend() {
    }

    /** Starts the backend stand-in (once per JVM) and forgets what earlier tests recorded. */
    public static void start() throws Exception {
        Backend.start();
        Backend.reset();
    }

    /** Runs the app's registration thread in this thread; returns the pid it stored. */
    public static String register() throws Exception {
        start();
        Cache.getProps().setPid("");
        RegHelper.getInstance().new RegisterThread().run();
        return Cache.getProps().getPid();
    }

    /** Registers and waits (up to 20 s) until the app's Catalog has loaded the backend's catalog. */
    public static Catalog catalog() throws Exception {
        register();
        Catalog catalog = Catalog.getInstance();
        for (int i = 0; i < 200 && !catalog.isCatalogReady(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        if (!catalog.isCatalogReady()) throw new AssertionError("catalog not loaded");
        return catalog;
    }

    /** Puts the device on Wi-Fi (true) or a metered mobile network (false). */
    public static void network(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Util.setWifiChanged();
    }

    /** Registers on Wi-Fi with this test's (empty) database and a tested video format: what the app's sync needs to run. */
    public static void readyToSync() throws Exception {
        Cache.db = null; // the Cache reads this test's (empty) database again
        register();
        network(true);
        Cache.setSupportsVideoFormat(2);
    }

    /** Registers on Wi-Fi, books the slots and runs the app's playlist sync (no downloads): the Cache then holds just their clips. */
    public static void sync(String... slotIds) throws Exception {
        readyToSync();
        Cache.getProps().setClientKey("");
        for (String id : slotIds) PlaylistController.addSubscribedSlot(id);
        for (int i = 0; i < 2; i++) { // the second sync joins the campaigns to the slots the first one cached
            DownloadController.getDownloadController().stopDownload();
            awaitStopNotifications();
            new PrepareWorkerNoThread().run(false);
        }
        awaitStopNotifications();
    }

    /**
     * Waits for the threads that DownloadController.notifyStop starts. Each looks its listener up by
     * index only when it runs, so one that is late tells the next sync, now at that index, to stop.
     */
    public static void awaitStopNotifications() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("StopDownloadCallback".equals(thread.getName())) thread.join();
        }
    }

    /** Lets a catalog load a test started finish on the main looper (up to 10 s), so no later test finds the loader busy. */
    public static void finishCatalogLoad() throws InterruptedException {
        for (int i = 0; i < 200 && Catalog.getInstance().mCatalogLoader.mDownloadCatalogTask != null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Runs the main looper until done holds, for up to the given seconds of real time. */
    public static void waitFor(int seconds, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < seconds * 10 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        if (!done.call()) throw new AssertionError("timed out");
    }
}
