// Stand-in for Firebase Instance ID (firebase-iid): com.google.firebase.iid.FirebaseInstanceId.
package com.google.firebase.iid;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.UUID;

/**
 * The installation's token, made on this device on first use and kept in the app's
 * preferences. There is no messaging server, so a token never refreshes and is the same for
 * every sender and scope.
 */
public class FirebaseInstanceId {

    private static final String PREFS = "firebase_iid";
    private static FirebaseInstanceId instance;

    private final String token;

    private FirebaseInstanceId(SharedPreferences preferences) {
        String storedToken = preferences.getString("token", null);
        if (storedToken == null) {
            String id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
            storedToken = id + ":" + UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("token", storedToken).apply();
        }
        token = storedToken;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext()
                    .getSharedPreferences(PREFS, 0));
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.<InstanceIdResult>forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }

    public String getToken() {
        return token;
    }

    public String getToken(String senderId, String scope) throws IOException {
        return token;
    }
}
