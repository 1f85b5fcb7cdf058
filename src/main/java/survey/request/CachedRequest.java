/*
 * Represents one queued request: a kind, a creation time, a database row id and a JSON body held
 * in postParams. fromSurveyEvent builds a MEASUREPOINT request from a SurveyEvent by encoding its
 * response as a numeric measureEventType, stored next to the sample, app and invitation
 * identifiers. SurveyEvent.fromRequest decodes that same body, and SqliteRequestStore saves and
 * reloads these objects.
 */
package survey.request;

import org.json.JSONObject;

import survey.util.AppLogger;

public class CachedRequest {

    /**
     * Row id from the _id column, set by SqliteRequestStore.readRequest; it stays 0 for requests
     * built in memory.
     */
    public long id;
    public long timestamp;

    public RequestKind kind;
    public String postParams = "";

    public static CachedRequest fromSurveyEvent(SurveyEvent surveyEvent) {
        final CachedRequest req = new CachedRequest();
        req.setKind(RequestKind.MEASUREPOINT);
        final JSONObject json = new JSONObject();
        int measureEventType = 0;
        // These codes must match the reverse mapping in SurveyEvent.fromRequest. A null response
        // throws NullPointerException here, before the try block.
        switch (surveyEvent.getResponse()) {
            case SHOW:
                measureEventType = 0x1;
                break;
            case DOES_NOT_PARTICIPATE:
                measureEventType = 0x2;
                break;
            case PARTICIPATE:
                measureEventType = 0x3;
                break;
            case OPT_OUT:
                measureEventType = 0x4;
                break;
            default:
                measureEventType = 0x0;
                break;
        }
        // A failure here is only logged. The request is still returned, with timestamp 0 and
        // postParams still empty, and SqliteRequestStore.insert later replaces that 0 with the
        // insertion time.
        try {
            json.put("measureEventType", measureEventType);
            json.put("sampleIdentifier", surveyEvent.getSampleIdentifier());
            json.put("appIdentifier", surveyEvent.getAppIdentifier());
            json.put("surveyInvitationId", surveyEvent.getInvitationId());
            req.setTimestamp(surveyEvent.getTimestamp());
            req.setPostParams(json.toString());
        } catch (Exception e) {
            AppLogger.error("LOCALREQUEST ERROR", e.getMessage());
        }

        return req;
    }

    public RequestKind getKind() {
        return kind;
    }

    public String getPostParams() {
        return postParams;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * SqliteRequestStore stores these as column codes 0, 1 and 2 through explicit switches, not
     * through their ordinals.
     */
    public static enum RequestKind {
        MEASUREPOINT, OPTOUT, OPTIN
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setKind(RequestKind kind) {
        this.kind = kind;
    }

    public void setPostParams(String params) {
        this.postParams = params;
    }

}
