/*
 * Wraps an optional ExtraManager in one eagerly created instance. The implementation class is
 * found by name and created by reflection while the helper is built, and every forwarding method
 * checks it for null first. If it is missing, the methods fall back to neutral results: false, no
 * action, a null ad manager or a TraceDummy.
 */
package tv.privotia.android.extra;

import android.app.Activity;
import android.app.Application;

import tv.privotia.android.api.ads.DisplayAdManager;
import tv.privotia.android.extra.firebase.performance.Trace;
import tv.privotia.android.extra.firebase.performance.TraceDummy;

public class ExtraManagerHelper {

    public static final ExtraManagerHelper ourInstance = new ExtraManagerHelper();

    /**
     * Set while ourInstance is being built, so the reflective lookup runs once per process, during
     * class initialization.
     */
    public final ExtraManager mExtraManager = getExtraManager();

    public static ExtraManagerHelper getInstance() { return ourInstance; }

    private ExtraManager getExtraManager() {
        try {
            // Needs a public no-argument constructor. A missing class or a throwing constructor
            // ends in the catch below, and an object that is not an ExtraManager also yields null.
            Object foo = Class.forName("tv.privotia.android.extra.ExtraManagerImpl").newInstance();
            if (foo instanceof ExtraManager) {
                return (ExtraManager) foo;
            }
        } catch (Exception e) {
            // ignore
        }

        return null;
    }

    public boolean hasNewsFeed() {
        if (mExtraManager == null) {
            return false;
        }
        return mExtraManager.hasNewsFeed();
    }

    public void showNewsFeed(Activity activity) {
        if (mExtraManager == null) {
            return;
        }
        mExtraManager.showNewsFeed(activity);
    }

    public void registerAppboyLifecycleCallbackListener(Application application) {
        if (mExtraManager == null) {
            return;
        }
        mExtraManager.registerAppboyLifecycleCallbackListener(application);
    }

    public void tackAppboyAdViewStart(String adArea) {
        if (mExtraManager == null) {
            return;
        }
        mExtraManager.tackAppboyAdViewStart(adArea);
    }

    public void tackAppboyVideoViewStart(String adArea) {
        if (mExtraManager == null) {
            return;
        }
        mExtraManager.tackAppboyVideoViewStart(adArea);
    }

    public void tackAppboyVideoPlayerExit() {
        if (mExtraManager == null) {
            return;
        }
        mExtraManager.tackAppboyVideoPlayerExit();
    }

    /**
     * Callers must handle null here, because there is no fallback ad manager.
     */
    public DisplayAdManager getDisplayAdManager() {
        if (mExtraManager == null) {
            return null;
        }
        return mExtraManager.getDisplayAdManager();
    }

    public Trace newTrace(String name) {
        if (mExtraManager == null) {
            // Returns a no-op trace so callers can call start and stop without a null check.
            return new TraceDummy();
        }
        return mExtraManager.newTrace(name);
    }

}
