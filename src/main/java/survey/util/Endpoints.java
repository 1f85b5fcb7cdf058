package survey.util;

/**
 * Addresses of the survey server.
 */
public final class Endpoints {

    public static final String SURVEY_HOST = "https://survey.samplevendor.example";

    /**
     * Survey request: a form-encoded POST of the device info, answered with the survey JSON.
     */
    public static String getSurveyUrl() {
        return SURVEY_HOST + "/api/survey";
    }

    /**
     * Measure points: a form-encoded POST for each invitation event.
     */
    public static String getMeasurePointUrl() {
        return SURVEY_HOST + "/api/measurepoint";
    }
}
