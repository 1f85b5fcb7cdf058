/*
 * Turns the survey server's JSON answer into a RequestCallback. As a side effect, it stores the
 * identifiers and the blocked flag in PreferenceStore. The raw text is always kept in the
 * ResponseData, but SurveyDetails are attached only when a survey object is present. Malformed
 * JSON makes the JSONObject constructor throw before anything is saved.
 */
package survey.util;

import android.content.Context;

import org.json.JSONObject;

import survey.request.RequestCallback;
import survey.request.ResponseData;
import survey.request.SurveyDetails;

/**
 * Reads the survey server's answer:
 * {"blocked":false, "participantIdentifier":"..", "sampleIdentifier":"..", "surveyInvitationId":"..",
 * "survey":{"url":"..","title":"..","description":"..","token":"..","footer":"..","surveyName":"..","locale":".."}}.
 * A blocked user, or an answer without "survey" (not in the sample), sets "is_blocked".
 */
public final class SurveyParser {

    public static final String[] IDENTIFIERS = {"participantIdentifier", "sampleIdentifier", "surveyInvitationId"};

    public static RequestCallback parse(Context context, String response) throws Exception {
        JSONObject json = new JSONObject(response);
        for (String key : IDENTIFIERS) {
            // A key is stored only when the answer gives it a non-empty value; otherwise the value
            // saved earlier stays.
            if (json.optString(key).length() > 0) {
                PreferenceStore.save(context, key, json.getString(key));
            }
        }
        JSONObject survey = json.optJSONObject("survey");
        // optBoolean yields false when "blocked" is missing, so an answer that has a survey and no
        // blocked field clears the flag.
        PreferenceStore.setBoolean(context, "is_blocked", json.optBoolean("blocked") || survey == null);

        ResponseData data = ResponseData.create();
        data.setText(response);
        if (survey != null) {
            SurveyDetails details = SurveyDetails.create();
            details.setUrl(survey.optString("url"));
            details.setTitle(survey.optString("title"));
            details.setDescription(survey.optString("description"));
            details.setToken(survey.optString("token"));
            details.setFooter(survey.optString("footer"));
            // Unlike the other fields, which default to an empty string, a missing surveyName
            // stays null.
            details.setSurveyName(survey.optString("surveyName", null));
            details.setLocale(survey.optString("locale"));
            data.setInfo(details);
        }
        RequestCallback callback = RequestCallback.create();
        callback.setCallbackData(data);
        return callback;
    }
}
