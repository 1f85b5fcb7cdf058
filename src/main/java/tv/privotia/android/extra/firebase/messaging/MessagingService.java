/*
 * Receives each new Firebase Cloud Messaging registration token and stores it in Cache, the same
 * place ExtraManagerImpl writes the token it fetches at start.
 */
package tv.privotia.android.extra.firebase.messaging;

import com.google.firebase.messaging.FirebaseMessagingService;

import tv.privotia.android.playlist.data.Cache;

public class MessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        String logMessage = "registered, token: " + token;
        Cache.setFirebaseToken(token);
    }

}
