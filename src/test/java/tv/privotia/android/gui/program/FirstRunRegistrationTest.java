/*
 * Robolectric tests of the first-run path. ProgramActivity, launched with an empty pid, starts
 * WelcomeActivity for a result. The welcome screen shows the privacy dialog and then registers
 * against the test backend, filling pid, cid and ticket and sending the advertising id, before it
 * finishes with RESULT_OK. The helpers share static state with the app: Cache props,
 * PreferenceManager, the RegHelper singleton, the Backend's running state and the shadow's
 * advertising id, so every test sets what it needs first. `idle` and `waitUntilFinished` advance
 * the main looper while sleeping in real time, so background registration work can post its
 * results.
 */
package tv.privotia.android.gui.program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;
import tv.privotia.android.R;
import tv.privotia.android.ShadowAdvertisingIdClient;
import tv.privotia.android.TestBackend;
import tv.privotia.android.gui.App;
import tv.privotia.android.gui.welcome.RegHelper;
import tv.privotia.android.gui.welcome.WelcomeActivity;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.util.PreferenceManager;
import tv.privotia.android.util.UserRegistration;

@RunWith(RobolectricTestRunner.class)
public class FirstRunRegistrationTest {

    @Test
    public void firstRunRegistersAndReturnsToTheProgram() throws Exception {
        // The shadow hands out this advertising id. The helper later expects it stored under
        // SP_KEY_REGISTERED_AD_ID and sent with putadid. The finally block sets it back to null so
        // it does not leak into other tests.
        ShadowAdvertisingIdClient.info = new AdvertisingIdClient.Info("ad-4711", false);
        try {
            ProgramActivity program = launchWithoutPid();
            // With no pid, the program screen must start the welcome screen for a result, and the
            // request code has to be 1000.
            ShadowActivity.IntentForResult welcomeStart = shadowOf(program).getNextStartedActivityForResult();
            assertEquals(WelcomeActivity.class.getName(), welcomeStart.intent.getComponent().getClassName());
            assertEquals(1000, welcomeStart.requestCode);

            // The welcome activity is built from the very intent the program started, so it sees
            // the same extras the real launch would.
            registerThroughTheWelcomeScreen(Robolectric.buildActivity(WelcomeActivity.class, welcomeStart.intent).setup().get());

            // Returning RESULT_OK for the same request must leave the program open without asking
            // for the welcome screen again.
            shadowOf(program).receiveResult(welcomeStart.intent, Activity.RESULT_OK, null);
            assertFalse(program.showWelcomeCalled);
            assertFalse(program.isFinishing());
        } finally {
            ShadowAdvertisingIdClient.info = null;
        }
    }

    @Test
    public void refusedRegistrationShowsTheErrorAndRetriesAfterTheAppWasLeft() throws Exception {
        // The current privacy version is marked seen, so the welcome screen goes on without
        // waiting for the privacy dialog that the first test has to accept.
        PreferenceManager.setUserHasSeenCurrentPrivacyVersion();
        ProgramActivity program = launchWithoutPid();
        Intent welcomeIntent = shadowOf(program).getNextStartedActivityForResult().intent;
        // With the backend stopped, registration requests fail. Each path through the finally
        // block starts it again, so later tests still have a server.
        Backend.stop();
        ActivityController<WelcomeActivity> controller;
        try {
            controller = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup();
            AlertDialog error = null;
            // Polls for up to 60 seconds of wall time, idling the looper each round, because the
            // failure is reported from background work. It stops at the first dialog that is
            // showing.
            for (long end = System.currentTimeMillis() + 60000; error == null && System.currentTimeMillis() < end; ) {
                idle();
                if (ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()) {
                    error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
                }
            }
            assertNotNull("error dialog", error);
            assertEquals(controller.get().getString(R.string.dialog_connection_error), shadowOf(error).getMessage().toString());
            // A refused registration leaves the pid empty.
            assertEquals("", Cache.getProps().getPid());
            // Pausing, stopping, restarting and resuming stands for the user leaving the app while
            // the error dialog is up. The retry below must still work after that cycle.
            controller.pause().stop().restart().resume();
            Backend.start();
            // The backend is running again before the positive button is clicked, so the retry it
            // triggers can succeed.
            error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } finally {
            Backend.start();
        }
        waitUntilFinished(controller.get());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertTrue(App.isPidValid(Cache.getProps().getPid()));
    }

    @Test
    public void aRegisteredUserSeesTheNewPrivacyVersionBeforeTheWelcomeScreenCloses() throws Exception {
        // A pid is already set but the privacy version is not yet marked seen. The welcome screen
        // must therefore show the privacy dialog and stay open until it is answered.
        TestBackend.start();
        Cache.getProps().setPid("1234567");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        AlertDialog privacy = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        assertFalse(welcome.isFinishing());

        // The neutral button is the one the helper expects to read "Accept". Clicking it marks the
        // version seen and lets the screen finish with RESULT_OK.
        privacy.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(PreferenceManager.isUserHasSeenCurrentPrivacyVersion());
        assertTrue(welcome.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
    }

    /**
     * Accepts the privacy dialog, waits for the welcome screen to finish, then checks the whole
     * registration: a valid pid, a cid longer than two characters, a non-empty ticket, and the
     * useractnophone, getnewcid and putadid requests seen by the backend.
     */
    private static void registerThroughTheWelcomeScreen(WelcomeActivity welcome) throws Exception {
        AlertDialog privacy = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(welcome.getString(R.string.privacy_dlg_title), shadowOf(privacy).getTitle().toString());
        assertEquals("Accept", privacy.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        privacy.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(PreferenceManager.isUserHasSeenCurrentPrivacyVersion());

        waitUntilFinished(welcome);
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
        String pid = Cache.getProps().getPid();
        assertTrue(App.isPidValid(pid));
        assertTrue(Cache.getProps().getCid().length() > 2);
        assertTrue(Backend.requests().toString().contains("/mandoPublic/useractnophone?"));
        assertTrue(Backend.requests().toString().contains("/plPublic/getnewcid?pid=" + pid));
        assertTrue(Cache.getProps().getTicket().length() > 0);
        // The advertising id is stored later than the screen finishes, so this waits up to 100 ×
        // 100 ms of wall time for it before asserting.
        for (int i = 0; i < 100 && !"ad-4711".equals(PreferenceManager.getString(UserRegistration.SP_KEY_REGISTERED_AD_ID)); i++) {
            Thread.sleep(100);
        }
        assertEquals("ad-4711", PreferenceManager.getString(UserRegistration.SP_KEY_REGISTERED_AD_ID));
        assertTrue(Backend.requests().toString().contains("/mandoPublic/putadid?pid=" + pid));
    }

    /**
     * Starts the test backend with the network up and empties pid and cid, so ProgramActivity
     * takes the registration path. The RegHelper singleton's flag is reset because a value left by
     * an earlier test in the same process would otherwise carry over.
     */
    private static ProgramActivity launchWithoutPid() throws Exception {
        TestBackend.start();
        TestBackend.network(true);
        Cache.getProps().setPid("");
        Cache.getProps().setCid("");
        Cache.updateAppValues();
        RegHelper.getInstance().mHotsplotsCheckDone = false;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(ProgramActivity.class, launcher).setup().get();
    }

    private static void idle() throws InterruptedException {
        // Runs main-looper tasks due within the next 100 ms of looper time, then sleeps 50 ms of
        // wall time so background threads can post their results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(50);
    }

    private static void waitUntilFinished(Activity activity) throws InterruptedException {
        // Up to 300 rounds, which is 30 s of looper time and at least 15 s of wall time, before
        // the final assertion fails.
        for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
            idle();
        }
        assertTrue("welcome screen finished", activity.isFinishing());
    }
}
