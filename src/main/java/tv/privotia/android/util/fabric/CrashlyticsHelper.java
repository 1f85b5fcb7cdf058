/*
 * Declares two static logging hooks whose bodies are empty, so every call does nothing.
 */
package tv.privotia.android.util.fabric;

public class CrashlyticsHelper {

    public static void logWithoutLogCat(String stringToShow){
    }

    public static void logException(Throwable toThrow) {
    }
}
