package ads.survey.sdk.ui;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for nugg.ad's survey UI. It has no disclaimer or survey screen: the disclaimer counts as
 * declined and a survey is not shown.
 */
public final class SurveyDialog {

    public interface DisclaimerListener {
        void onDisclaimerResult(Boolean accepted);
    }

    public static void showDisclaimer(Context context, DisclaimerListener listener) {
        listener.onDisclaimerResult(Boolean.FALSE);
    }

    public static void showSurvey(Context context, String html) {
    }

    public static void show(Activity activity, String url) {
    }
}
