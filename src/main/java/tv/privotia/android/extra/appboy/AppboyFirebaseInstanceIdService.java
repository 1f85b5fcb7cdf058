package tv.privotia.android.extra.appboy;

import android.util.Log;

import com.appboy.Appboy;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import tv.privotia.android.extra.R;

/**
 * When a new token is needed, then this will be the route it will come through.
 */

public class AppboyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {

        // Any failure while fetching or handing over the token is logged and swallowed, so a token
        // refresh never crashes the service.
        try {
            // Get updated InstanceID token.
            final String senderId = getString(R.string.gcm_defaultSenderId);
            // The token is requested for this sender ID with the "FCM" scope.
            String refreshedToken = FirebaseInstanceId.getInstance().getToken(senderId, "FCM");
            Appboy.getInstance(getApplicationContext()).registerAppboyPushMessages(refreshedToken);

            Log.e("registerAppboyPush", "registered, token received");


        } catch (Exception e) {
            Log.e("registerAppboyPush", "Exception while automatically registering Firebase token with Appboy.", e);
        }
    }
}
