/*
 * A timing span that callers start and later stop; ExtraManagerHelper hands out the
 * implementations.
 */
package tv.privotia.android.extra.firebase.performance;

public interface Trace {

    void start();

    void stop();

}
