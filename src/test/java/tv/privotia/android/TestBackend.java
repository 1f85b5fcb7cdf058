package tv.privotia.android;

import backend.Backend;
import tv.privotia.android.gui.welcome.RegHelper;
import tv.privotia.android.playlist.data.Cache;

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
}
