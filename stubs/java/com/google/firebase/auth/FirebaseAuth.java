// Stand-in for Firebase Auth (firebase-auth): com.google.firebase.auth.FirebaseAuth.
package com.google.firebase.auth;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sign-in with custom tokens, read on this device only: a token is a JWT whose payload holds the
 * "uid" claim (its signature is not checked, there is no auth server). The signed-in uid is kept
 * in the app's preferences, so it survives a restart.
 */
public class FirebaseAuth {

    private static final String PREFS = "firebase_auth";
    private static final String KEY_UID = "uid";
    private static FirebaseAuth instance;

    /** Told on registration and after every change of the signed-in user, on the main thread. */
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private final SharedPreferences preferences;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth(SharedPreferences preferences) {
        this.preferences = preferences;
        String uid = preferences.getString(KEY_UID, null);
        currentUser = uid == null ? null : new FirebaseUser(uid);
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth(FirebaseApp.getInstance().getApplicationContext()
                    .getSharedPreferences(PREFS, 0));
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * The task is already complete when it is returned, and a bad token fails it with
     * IllegalArgumentException; Firebase completes the sign-in later and fails it with
     * FirebaseAuthInvalidCredentialsException.
     */
    public Task<AuthResult> signInWithCustomToken(String token) {
        final FirebaseUser user;
        try {
            user = new FirebaseUser(uidOf(token));
        } catch (IllegalArgumentException | JSONException e) {
            return Tasks.forException(new IllegalArgumentException("The custom token format is incorrect", e));
        }
        synchronized (this) {
            currentUser = user;
            preferences.edit().putString(KEY_UID, user.getUid()).apply();
        }
        notifyListeners();
        return Tasks.<AuthResult>forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    public void addAuthStateListener(final AuthStateListener listener) {
        listeners.add(listener);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (AuthStateListener listener : listeners) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }

    private static String uidOf(String token) throws JSONException {
        String[] parts = token == null ? new String[0] : token.trim().split("\\.", -1);
        if (parts.length != 3) {
            throw new IllegalArgumentException("not a JWT");
        }
        String payload = new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        String uid = new JSONObject(payload).getString("uid");
        if (uid.isEmpty()) {
            throw new IllegalArgumentException("empty uid");
        }
        return uid;
    }
}
