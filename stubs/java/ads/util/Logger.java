package ads.util;

import android.util.Log;

/**
 * Stand-in for the ad SDK's logger; it writes while AdConfigs has logging enabled.
 */
public final class Logger {

    public static void log(String tag, String message) {
        if (AdConfigs.getConfig().loggingEnabled) {
            Log.d(tag, message);
        }
    }
}
