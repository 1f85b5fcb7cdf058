/*
 * Real ExtraManager, created by reflection through ExtraManagerHelper. Building it asks Firebase
 * for the instance id and stores the token in Cache once that task completes. The news feed and
 * Appboy methods do nothing, while the ad manager and trace methods return the SmartAd singleton
 * and a new TraceImpl.
 */
package tv.privotia.android.extra;

import android.app.Activity;
import android.app.Application;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import tv.privotia.android.api.ads.DisplayAdManager;
import tv.privotia.android.api.ads.SmartAdDisplayAdManager;
import tv.privotia.android.extra.firebase.performance.Trace;
import tv.privotia.android.extra.firebase.performance.TraceImpl;
import tv.privotia.android.playlist.data.Cache;

public class ExtraManagerImpl implements ExtraManager {

    public ExtraManagerImpl() {
        // The lookup is asynchronous, so the token reaches Cache some time after the constructor
        // has returned.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // On failure nothing is stored, and Cache keeps whatever token it already
                        // had.
                        if (!task.isSuccessful()) {
                            task.getException();
                            return;
                        }

                        String newToken = task.getResult().getToken();
                        Cache.setFirebaseToken(newToken);

                        String msg = "token: " + newToken;
                    }
                });
    }

    @Override
    public boolean hasNewsFeed() {
        // Always false, so ExtraManagerHelper.hasNewsFeed reports no feed even when this class
        // loads.
        return false;
    }

    @Override
    public void showNewsFeed(Activity activity) {

    }

    @Override
    public void registerAppboyLifecycleCallbackListener(Application application) {

    }

    @Override
    public void tackAppboyAdViewStart(String adArea) {

    }

    @Override
    public void tackAppboyVideoViewStart(String adArea) {

    }

    @Override
    public void tackAppboyVideoPlayerExit() {

    }

    @Override
    public DisplayAdManager getDisplayAdManager() {
        return SmartAdDisplayAdManager.getInstance();
    }

    @Override
    public Trace newTrace(String name) {
        // Each call gives a separate trace, and the caller owns its start and stop.
        return new TraceImpl(name);
    }

}
