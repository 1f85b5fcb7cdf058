/*
 * Do-nothing Trace that ExtraManagerHelper returns when no ExtraManager could be loaded.
 */
package tv.privotia.android.extra.firebase.performance;

public class TraceDummy implements Trace {

    @Override
    public void start() { }

    @Override
    public void stop() { }

}
