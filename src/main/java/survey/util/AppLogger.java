/*
 * Wraps the four Android log levels behind one static switch shared by the whole process. Each
 * method checks logState at call time, so a change takes effect from the next call.
 */
package survey.util;

import android.util.Log;

import survey.session.SwitchState;

/**
 * Log output of the survey library; nothing is written unless logState is ON.
 */
public final class AppLogger {

    public static SwitchState logState = SwitchState.OFF;

    public static void info(String tag, String message) {
        if (logState == SwitchState.ON) {
            // String.valueOf turns a null message into the text "null".
            Log.i(tag, String.valueOf(message));
        }
    }

    public static void debug(String tag, String message) {
        if (logState == SwitchState.ON) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void warn(String tag, String message) {
        if (logState == SwitchState.ON) {
            Log.w(tag, String.valueOf(message));
        }
    }

    public static void error(String tag, String message) {
        if (logState == SwitchState.ON) {
            Log.e(tag, String.valueOf(message));
        }
    }
}
