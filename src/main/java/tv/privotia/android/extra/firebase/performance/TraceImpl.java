/*
 * Wraps one Firebase Performance trace: the constructor creates it by name from the shared
 * FirebasePerformance instance, and start and stop pass straight through to it.
 */
package tv.privotia.android.extra.firebase.performance;

import com.google.firebase.perf.FirebasePerformance;

/**
 * A Firebase Performance trace under the given name.
 */
public class TraceImpl implements Trace {

    private final com.google.firebase.perf.metrics.Trace mTrace;

    public TraceImpl(String name) {
        mTrace = FirebasePerformance.getInstance().newTrace(name);
    }

    @Override
    public void start() {
        mTrace.start();
    }

    @Override
    public void stop() {
        mTrace.stop();
    }

}
