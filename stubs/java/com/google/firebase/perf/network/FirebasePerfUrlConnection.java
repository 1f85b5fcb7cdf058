// Stand-in for Firebase Performance (firebase-perf): com.google.firebase.perf.network.FirebasePerfUrlConnection.
package com.google.firebase.perf.network;

/** Returns the connection as it is; there is no network tracing. */
public class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {}

    public static Object instrument(Object connection) {
        return connection;
    }
}
