// Stand-in for Firebase Instance ID (firebase-iid): com.google.firebase.iid.FirebaseInstanceIdService.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Told when the token is refreshed; the stand-in token never is. */
public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
