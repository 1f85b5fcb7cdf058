// Stand-in for Firebase Auth (firebase-auth): com.google.firebase.auth.AuthResult.
package com.google.firebase.auth;

/** The outcome of a sign-in. */
public interface AuthResult {

    FirebaseUser getUser();
}
