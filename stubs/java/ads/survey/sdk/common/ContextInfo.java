package ads.survey.sdk.common;

import android.content.Context;

/**
 * Stand-in for nugg.ad's context info that goes with a survey request.
 */
public class ContextInfo {

    public final Context context;

    public ContextInfo(Context context) {
        this.context = context;
    }
}
