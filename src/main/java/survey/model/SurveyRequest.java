package survey.model;

import survey.request.SurveyEvent;

/**
 * The survey server as the library's tasks see it.
 */
public interface SurveyRequest {

    /**
     * Performs the survey request and returns the response body.
     */
    String execute() throws Exception;

    void send(SurveyEvent event);
}
