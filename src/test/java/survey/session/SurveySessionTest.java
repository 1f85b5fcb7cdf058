/*
 * Robolectric tests of the survey session against the local test backend. Each test starts a
 * session, waits for the invitation dialog, then checks the measure points the backend received
 * and what the library kept in preferences or in its request store. The helpers poll in 100 ms
 * steps and idle the main looper so that posted work runs. The tests end with no AsyncTask active
 * so that no work carries into the next test. answerOffline stops the backend around one click to
 * force the answer into the SQLite store.
 */
package survey.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import survey.request.CachedRequest;
import survey.request.storage.RequestDatabaseHelper;
import survey.request.storage.SqliteRequestStore;
import survey.util.PreferenceStore;
import tv.privotia.android.TestBackend;

@RunWith(RobolectricTestRunner.class)
public class SurveySessionTest {

    /** Started as the legacy program screen (ProgramActivityOld.showProgram) starts it. */
    @Test
    public void theSessionShowsTheInvitationAndSendsTheAnswers() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogFragment invitation = startAndWaitForTheInvitation(activity);

        // The SHOW point must carry the same ids the library saved in preferences, which ties what
        // was sent to the stored participant and invitation.
        Map<String, String> shown = waitForMeasurePoint("SHOW");
        assertEquals("aaddaily", shown.get("appIdentifier"));
        assertEquals(PreferenceStore.read(activity, "participantIdentifier"), shown.get("participantIdentifier"));
        assertEquals(PreferenceStore.read(activity, "surveyInvitationId"), shown.get("surveyInvitationId"));

        invitation.getDialog().findViewById(ViewIds.participateButton).performClick();
        assertEquals(shown.get("participantIdentifier"), waitForMeasurePoint("PARTICIPATE").get("participantIdentifier"));
        // Clicking the participate button must start a VIEW intent whose data ends with the
        // invitation id taken from the SHOW point.
        Intent survey = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, survey.getAction());
        assertEquals("https://survey.samplevendor.example/s/" + shown.get("surveyInvitationId"), survey.getDataString());

        // answered: the next start gets no survey, so nothing is shown and the blocked flag is reset
        assertTrue(SurveySession.startSession());
        // Two survey requests are expected: the one that led to the invitation and the one made by
        // this second start.
        waitForSurveyAnswer(2);
        assertNull(activity.getFragmentManager().findFragmentByTag("_ir_dialog_"));
        assertEquals(false, PreferenceStore.getBoolean(activity, "is_blocked"));
    }

    @Test
    public void anAnswerThatCannotBeSentIsStoredAndSentAtTheNextStart() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogFragment invitation = startAndWaitForTheInvitation(activity);
        waitForMeasurePoint("SHOW");

        SqliteRequestStore store = new SqliteRequestStore(RequestDatabaseHelper.create(activity));
        // The never-participate click must leave exactly one MEASUREPOINT request in the store.
        List<CachedRequest> kept = answerOffline(invitation, ViewIds.neverParticipateButton, store);
        assertEquals(1, kept.size());
        assertEquals(CachedRequest.RequestKind.MEASUREPOINT, kept.get(0).getKind());

        assertTrue(SurveySession.startSession());
        // The resent point carries the time stored with the request, not the time it was sent, and
        // the store is empty once it has gone out.
        assertEquals("" + kept.get(0).getTimestamp(), waitForMeasurePoint("OPT_OUT").get("dateCreated"));
        assertTrue(store.getAll().isEmpty());

        waitForSurveyAnswer(2);
        // After terminateSession the participant id is cleared and a new start returns false.
        SurveySession.terminateSession();
        assertNull(PreferenceStore.read(activity, "participantIdentifier"));
        assertEquals(false, SurveySession.startSession());
    }

    @Test
    public void aStoredAnswerGoesOutWithItsOwnIdsAndLeavesTheCurrentOnes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogFragment invitation = startAndWaitForTheInvitation(activity);
        Map<String, String> shown = waitForMeasurePoint("SHOW");
        answerOffline(invitation, ViewIds.doNotParticipateButton, new SqliteRequestStore(RequestDatabaseHelper.create(activity)));

        // The session is re-initialised with another app id before the retry. The stored request
        // must still go out with the ids it was saved with, while the preferences take the new id.
        SurveySession.initSession(activity, "aadweekly", false);
        assertTrue(SurveySession.startSession());
        Map<String, String> retried = waitForMeasurePoint("DOES_NOT_PARTICIPATE");
        assertEquals("aaddaily", retried.get("appIdentifier"));
        assertEquals(shown.get("sampleIdentifier"), retried.get("sampleIdentifier"));
        assertEquals("aadweekly", PreferenceStore.read(activity, "appIdentifier"));
        waitForSurveyAnswer(2); // no load is left running into the next test
    }

    /** Answers while the survey server cannot be reached; returns what the library stored. */
    private static List<CachedRequest> answerOffline(DialogFragment invitation, int button, SqliteRequestStore store) throws Exception {
        // Restarting in finally means a failed click or wait cannot leave the backend down for
        // later tests.
        Backend.stop();
        try {
            invitation.getDialog().findViewById(button).performClick();
            // This polls up to 100 times at 100 ms, about 10 s, until the store holds a request.
            for (int i = 0; i < 100 && store.getAll().isEmpty(); i++) Thread.sleep(100);
        } finally {
            Backend.start();
        }
        return store.getAll();
    }

    private static DialogFragment startAndWaitForTheInvitation(Activity activity) throws Exception {
        TestBackend.start();
        TestBackend.network(true);
        SurveySession.initSession(activity, "aaddaily", false);
        assertTrue(SurveySession.startSession());
        DialogFragment dialog = null;
        // Up to 200 idles, about 20 s, are allowed for the dialog to be added under its tag.
        for (int i = 0; i < 200 && dialog == null; i++) {
            idle(1);
            dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("_ir_dialog_");
        }
        assertNotNull("survey invitation shown", dialog);
        return dialog;
    }

    private static Map<String, String> waitForMeasurePoint(String type) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Map<String, String> point : Backend.measurePoints()) {
                if (type.equals(point.get("measureEventType"))) return point;
            }
            idle(1);
        }
        // The message lists every point received, so a failure shows what did arrive.
        throw new AssertionError("no measure point " + type + " in " + Backend.measurePoints());
    }

    /** Waits until the survey server has had n requests and the app's load task has handled the last answer. */
    private static void waitForSurveyAnswer(int n) throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Both conditions are awaited for up to about 10 s. If a task is still running after that,
        // the assert below fails.
        for (int i = 0; i < 100 && (surveyRequests() < n || tasks.getActiveCount() > 0); i++) idle(1);
        assertEquals(0, tasks.getActiveCount());
        // One more idle lets any main-thread work posted by the finished task run.
        idle(1);
    }

    private static int surveyRequests() {
        int n = 0;
        // Requests are matched by substring, so every request containing that host and path
        // counts, whatever its query.
        for (String r : Backend.requests()) if (r.contains("survey.samplevendor.example:443/api/survey")) n++;
        return n;
    }

    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            // Queued main-looper work runs first, then the sleep gives background threads time to
            // progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
