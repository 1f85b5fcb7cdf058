package tv.privotia.android.util;

import android.util.Log;

import tv.privotia.android.controller.AppInfoController;

/**
 * Helper class for debug only Logs
 */
public class DebugHelper {
    
    /**
     * Pass a debug level message on if AppInfoController.IS_DEBUG = true
     * @param tag
     * @param message
     */
    public static void log(String tag, String message) {
        // Goes through the overload that takes a level, at debug level.
        if (AppInfoController.IS_DEBUG) {
            log(Log.DEBUG, tag, message);
        }
    }

    /**
     * Split messages longer than 4000 characters if AppInfoController.IS_DEBUG = true
     * @param type
     * @param tag
     * @param message
     */
    public static void log(int type, String tag, String message) {
        if (!AppInfoController.IS_DEBUG)
            return;

        int maxLogSize = 4000;
        // Longer messages are split recursively at 4000 characters, so 9000 characters become
        // pieces of 4000, 4000 and 1000.
        if (message.length() > maxLogSize) {
            log(type, tag, message.substring(0, maxLogSize));
            log(type, tag, message.substring(maxLogSize));
        } else {
            Log.println(type, tag, message);
        }
    }
}
