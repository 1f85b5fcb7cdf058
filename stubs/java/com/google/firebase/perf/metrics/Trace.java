// Stand-in for Firebase Performance (firebase-perf): com.google.firebase.perf.metrics.Trace.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

/** Times the span between start and stop and logs it. */
public class Trace {

    private final String name;
    private long startMs = -1;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startMs = SystemClock.elapsedRealtime();
    }

    public void stop() {
        if (startMs >= 0) {
            Log.d("FirebasePerformance", "trace " + name + ": " + (SystemClock.elapsedRealtime() - startMs) + " ms");
            startMs = -1;
        }
    }
}
