package ads.survey.sdk.tasks;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

import ads.survey.sdk.common.ContextInfo;

/**
 * Stand-in for nugg.ad's survey and prediction request. There is no survey service behind it: the
 * request reports no survey through onFailure.
 */
public class SurveyRequestTask extends AsyncTask<Void, Void, Exception> {

    public interface SurveyRequestListener {
        void onShowSurvey(String html);

        void onResponse(JSONObject response);

        void onFailure(Exception exception);
    }

    public final String category;
    public final SurveyRequestListener listener;

    public SurveyRequestTask(Context context, String category, ContextInfo info, SurveyRequestListener listener) {
        this.category = category;
        this.listener = listener;
    }

    @Override
    public Exception doInBackground(Void... params) {
        return new Exception("No survey available for category " + category);
    }

    @Override
    public void onPostExecute(Exception exception) {
        listener.onFailure(exception);
    }
}
