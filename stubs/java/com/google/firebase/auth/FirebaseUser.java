// Stand-in for Firebase Auth (firebase-auth): com.google.firebase.auth.FirebaseUser.
package com.google.firebase.auth;

import android.net.Uri;

/** A user signed in with a custom token: it has a uid and no profile (name, email, photo). */
public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    /** Always "firebase", the provider of the Firebase user record. */
    public String getProviderId() {
        return "firebase";
    }

    public String getDisplayName() {
        return null;
    }

    public String getEmail() {
        return null;
    }

    public Uri getPhotoUrl() {
        return null;
    }
}
