// Stand-in for Firebase Cloud Messaging (firebase-messaging): com.google.firebase.messaging.FirebaseMessagingService.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Receives messages and new tokens; there is no messaging server, so nothing arrives. */
public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
