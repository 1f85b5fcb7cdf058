// Stand-in for the INFOnline measurement library: de.infonline.lib.IOLSession.
package de.infonline.lib;

import android.content.Context;
import android.util.Log;

import sdk.iol.events.IOLEvent;

/**
 * The measurement session. Nothing is sent: while a session is started, logged events go to the
 * log. terminateSession ends measurement until the next initIOLSession.
 */
public final class IOLSession {

    private static final String TAG = "IOLSession";
    private static String offerIdentifier;
    private static boolean started;

    private IOLSession() {}

    public static synchronized void initIOLSession(Context context, String offerIdentifier, boolean debug) {
        IOLSession.offerIdentifier = offerIdentifier;
    }

    public static synchronized void startSession() {
        started = offerIdentifier != null;
    }

    public static synchronized void stopSession() {
        started = false;
    }

    public static synchronized void terminateSession() {
        started = false;
        offerIdentifier = null;
    }

    public static synchronized void logEvent(IOLEvent event, String code, String comment) {
        if (started) {
            Log.d(TAG, offerIdentifier + " " + event + " " + code + " " + comment);
        }
    }
}
