/*
 * Contract for optional extras: a news feed, Appboy ad and video tracking, a display ad manager
 * and performance traces. ExtraManagerHelper loads an implementation and forwards calls to it.
 */
package tv.privotia.android.extra;

import android.app.Activity;
import android.app.Application;

import tv.privotia.android.api.ads.DisplayAdManager;
import tv.privotia.android.extra.firebase.performance.Trace;

public interface ExtraManager {

    boolean hasNewsFeed();

    void showNewsFeed(Activity activity);

    void registerAppboyLifecycleCallbackListener(Application application);

    void tackAppboyAdViewStart(String adArea);

    void tackAppboyVideoViewStart(String adArea);

    void tackAppboyVideoPlayerExit();

    DisplayAdManager getDisplayAdManager();

    Trace newTrace(String name);

}
