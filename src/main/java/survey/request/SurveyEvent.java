/*
 * Describes one reply to a survey invitation together with the identifiers it belongs to, and
 * converts from the JSON body stored in a CachedRequest. The identifiers and the timestamp are
 * filled lazily: the first getter call reads the value from PreferenceStore through the held
 * Context, or from the clock, and caches it in the field, so later preference changes no longer
 * show. fromRequest presets the identifiers and the timestamp from a stored request, so the
 * identifier getters then return those values without reading preferences.
 */
package survey.request;

import android.content.Context;

import org.json.JSONObject;

import survey.session.InvitationResponse;
import survey.util.AppLogger;
import survey.util.PreferenceStore;

public final class SurveyEvent {

    public static final String logTag = "e.b.a.f.b";

    public InvitationResponse response;
    public String sampleIdentifier;
    public Context context;
    public String invitationId;
    public String appIdentifier;

    public long timestamp;

    public SurveyEvent(InvitationResponse response, Context context) {
        this.response = response;
        this.context = context;
    }

    public static SurveyEvent create(InvitationResponse response, Context context) {
        return new SurveyEvent(response, context);
    }

    public InvitationResponse getResponse() {
        return response;
    }

    /**
     * Reads the preference only while the field is null. A null result leaves the field null, so
     * the next call reads the preference again.
     */
    public String getSampleIdentifier() {
        if (sampleIdentifier == null) {
            sampleIdentifier = PreferenceStore.read(context, "sampleIdentifier");
        }
        return sampleIdentifier;
    }

    public String getInvitationId() {
        if (invitationId == null) {
            invitationId = PreferenceStore.read(context, "surveyInvitationId");

        }
        return invitationId;
    }

    public long getTimestamp() {
        // 0 means unset. The first call stamps the current time and keeps it, so repeated calls
        // agree. A restored event whose stored timestamp is 0 gets the time of this call instead.
        if (timestamp == 0) {
            timestamp = System.currentTimeMillis();
        }
        return timestamp;
    }

    public static SurveyEvent fromRequest(Context context, CachedRequest request) {
        try {
            final JSONObject json = new JSONObject(request.getPostParams());

            final InvitationResponse response;
            // getInt throws when the key is missing or not numeric, which lands in the catch and
            // yields null.
            final int measureEventType = json.getInt("measureEventType");
            switch (measureEventType) {
                case 0x1:
                    response = InvitationResponse.SHOW;
                    break;
                case 0x2:
                    response = InvitationResponse.DOES_NOT_PARTICIPATE;
                    break;
                case 0x3:
                    response = InvitationResponse.PARTICIPATE;
                    break;
                case 0x4:
                    response = InvitationResponse.OPT_OUT;
                    break;
                // Any other code, including the 0 written for an unmapped response, gives a null
                // response. Passing that event back to CachedRequest.fromSurveyEvent would throw.
                default:
                    response = null;
                    break;
            }
            final SurveyEvent result = SurveyEvent.create(response, context);
            // The event keeps the identifiers it was stored with; the stored preferences stay.
            result.setAppIdentifier(json.getString("appIdentifier"));
            result.setSampleIdentifier(json.getString("sampleIdentifier"));
            result.setInvitationId(json.getString("surveyInvitationId"));
            result.setTimestamp(request.getTimestamp());
            return result;
        } catch (Exception e) {
            AppLogger.info(logTag, e.getMessage());
            return null;
        }
    }

    public void setSampleIdentifier(String sampleIdentifier) {
        this.sampleIdentifier = sampleIdentifier;
    }

    public void setInvitationId(String invitationId) {
        this.invitationId = invitationId;
    }

    public void setAppIdentifier(String appIdentifier) {
        this.appIdentifier = appIdentifier;
    }

    public String getAppIdentifier() {
        if (appIdentifier == null) {
            appIdentifier = PreferenceStore.read(context, "appIdentifier");

        }
        return appIdentifier;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
