package ads.survey.sdk.common;

import android.content.Context;

/**
 * Stand-in for nugg.ad's record of the accepted survey disclaimer, kept in shared preferences.
 */
public final class DisclaimerHelper {

    public static final String PREFS_NAME = "nuggad_survey_sdk";
    public static final String KEY_ACCEPTED = "disclaimer_accepted";

    public static boolean isAccepted(Context context) {
        return context != null && context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_ACCEPTED, false);
    }

    public static void setAccepted(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_ACCEPTED, true).apply();
    }
}
