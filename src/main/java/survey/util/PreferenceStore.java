package survey.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Identifiers and flags of the survey library, kept in their own shared preferences file.
 */
public final class PreferenceStore {

    public static final String PREFS_NAME = "samplevendor_survey_lib";

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void save(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * @return the stored value, or null when none was saved.
     */
    public static String read(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }
}
