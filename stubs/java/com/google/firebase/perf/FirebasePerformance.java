// Stand-in for Firebase Performance (firebase-perf): com.google.firebase.perf.FirebasePerformance.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

/** Hands out traces that measure locally and send nothing. */
public class FirebasePerformance {

    private static final FirebasePerformance INSTANCE = new FirebasePerformance();

    private FirebasePerformance() {}

    public static FirebasePerformance getInstance() {
        return INSTANCE;
    }

    public Trace newTrace(String name) {
        return new Trace(name);
    }
}
