/*
 * Drives the login and registration screens against the backend. AuthActivity starts
 * EmailLoginActivity for a result; that activity sends its request through mAuthTask and finishes
 * with R_NEW_USER or R_OLD_USER, and the test passes this result back to AuthActivity by hand.
 * Each test first registers a device and keeps its pid, clears the static User and forces login
 * on; tearDown undoes both, so later tests see the configured behaviour. submit idles the main
 * looper between sleeps, so work posted back to it runs while the test waits.
 */
package tv.privotia.android.gui.auth;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;
import tv.privotia.android.R;
import tv.privotia.android.TestBackend;
import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.auth.EmailLoginProvider;
import tv.privotia.android.core.data.user.User;
import tv.privotia.android.core.data.user.UserData;
import tv.privotia.android.gui.App;
import tv.privotia.android.gui.welcome.WelcomeActivity;
import tv.privotia.android.playlist.PrepareWorkerNoThread;
import tv.privotia.android.playlist.data.Cache;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    private String pid;

    @Before
    public void setUp() throws Exception {
        pid = TestBackend.register();
        // User.instance is static, so clearing it stops a signed-in user from an earlier test
        // carrying over.
        User.instance = null;
        AppConfiguration.getInstance().overRideHasLogin();
    }

    @After
    public void tearDown() {
        AppConfiguration.getInstance().mOverRideHasLogin = null;
        User.instance = null;
    }

    /** Fills the form, taps the button and waits (up to 20 s) until the request has been answered. */
    private static void submit(EmailLoginActivity login, String email, String password, boolean register) throws Exception {
        login.mEmailView.setText(email);
        login.mPasswordView.setText(password);
        login.findViewById(register ? R.id.email_reg_button : R.id.email_sign_in_button).performClick();
        // The loop ends as soon as mAuthTask is null or the activity is finishing, so input
        // refused locally returns without waiting.
        for (int i = 0; i < 200 && login.mAuthTask != null && !login.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
    }

    private static String error(TextView field) {
        // getError returns a CharSequence or null; it is turned into a String so it compares equal
        // with getString results.
        return field.getError() == null ? null : field.getError().toString();
    }

    @Test
    public void emailRegistrationSignsInWithTheTokenAndStoresTheUser() throws Exception {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        auth.mEmailButton.performClick();
        ShadowActivity.IntentForResult request = shadowOf(auth).getNextStartedActivityForResult();
        // The same intent is used below both to build the login activity and to send its result
        // back.
        assertEquals(4001, request.requestCode);
        EmailLoginActivity login = Robolectric.buildActivity(EmailLoginActivity.class, request.intent).setup().get();
        // The ticket is saved before registering so it can be compared afterwards.
        String ticket = Cache.getProps().getTicket();
        // Registering on a device that already has a pid must send emchange with the email
        // URL-encoded (@ as %40), finish with R_NEW_USER and sign Firebase in as this pid.
        submit(login, "anna@example.com", "secret7", true);
        assertTrue(login.isFinishing());
        assertEquals(EmailLoginActivity.R_NEW_USER, shadowOf(login).getResultCode());
        assertTrue(Backend.requests().toString().contains("/mandoPublic/emchange?newemail=anna%40example.com"));
        assertEquals(pid, FirebaseAuth.getInstance().getCurrentUser().getUid());

        // Activities built separately do not pass results to each other, so the login result is
        // given to AuthActivity here.
        shadowOf(auth).receiveResult(request.intent, shadowOf(login).getResultCode(), null);
        shadowOf(getMainLooper()).idle();
        assertTrue(auth.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertEquals(pid, Cache.getProps().getPid());
        assertEquals(ticket, Cache.getProps().getTicket()); // the new account is this device's: its ticket stays
        final UserData[] stored = new UserData[1];
        // Reads the user record at /user-data/<pid>; the anonymous listener can only assign into a
        // final local, so it writes into a one-element array.
        FirebaseDatabase.getInstance().getReference("/user-data/" + pid).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                stored[0] = snapshot.getValue(UserData.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Lets the listener's callback run before stored[0] is read.
        shadowOf(getMainLooper()).idle();
        assertEquals("anna@example.com", stored[0].Email);
        assertEquals(pid, stored[0].Pid);
    }

    @Test
    public void emailRegistrationOnAFreshInstallTakesTheNewAccountsPid() throws Exception {
        // An empty pid makes the device look like a fresh install.
        Cache.getProps().setPid("");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        long now = SystemClock.uptimeMillis();
        // A back key on the welcome dialog must make the welcome screen start AuthActivity for a
        // result, which the next line reads.
        ShadowAlertDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 101));
        ShadowActivity.IntentForResult authStart = shadowOf(welcome).getNextStartedActivityForResult();
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, authStart.intent).setup().get();
        auth.mEmailButton.performClick();
        ShadowActivity.IntentForResult request = shadowOf(auth).getNextStartedActivityForResult();
        EmailLoginActivity login = Robolectric.buildActivity(EmailLoginActivity.class, request.intent).setup().get();
        submit(login, "carl@example.com", "secret7", true);
        // Without a pid the request is emreg instead of emchange, and the result is R_OLD_USER.
        assertTrue(Backend.requests().toString().contains("/mandoPublic/emreg?email=carl%40example.com"));
        assertEquals(EmailLoginActivity.R_OLD_USER, shadowOf(login).getResultCode());

        shadowOf(auth).receiveResult(request.intent, shadowOf(login).getResultCode(), null);
        shadowOf(getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        shadowOf(welcome).receiveResult(authStart.intent, Activity.RESULT_OK, null);
        assertTrue(welcome.isFinishing());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The new account's uid must be a valid pid different from the one registered in setUp,
        // and it must become the cached pid.
        assertTrue(App.isPidValid(uid) && !uid.equals(pid));
        assertEquals(uid, Cache.getProps().getPid());

        // Enables the network and video format 2, then runs a prepare pass on this thread; its
        // requests must use the new pid.
        TestBackend.network(true);
        Cache.setSupportsVideoFormat(2);
        new PrepareWorkerNoThread().run(false);
        assertTrue(Backend.requests().toString().contains("pid=" + uid));
    }

    @Test
    public void loginRefusesInvalidInputAndShowsTheServersErrorCodes() throws Exception {
        // Creates the account beforehand, so the later logins have an account to match.
        new EmailLoginProvider("ben@example.com", "secret7").doReg();
        EmailLoginActivity login = Robolectric.buildActivity(EmailLoginActivity.class).setup().get();

        // A malformed email and a four-character password are both refused locally, which the
        // missing emlogin request below confirms.
        submit(login, "ben@example", "secret7", false);
        assertEquals(login.getString(R.string.error_invalid_email), error(login.mEmailView));
        submit(login, "ben@example.com", "abcd", false);
        assertEquals(login.getString(R.string.error_invalid_password), error(login.mPasswordView));
        assertTrue(!Backend.requests().toString().contains("/emlogin"));

        // Each server error marks only one field: an unknown email marks the email field, a wrong
        // password marks the password field.
        submit(login, "nobody@example.com", "secret7", false);
        assertEquals(login.getString(R.string.error_unkown_emal), error(login.mEmailView));
        assertNull(error(login.mPasswordView));
        submit(login, "ben@example.com", "wrong77", false);
        assertEquals(login.getString(R.string.error_incorrect_password), error(login.mPasswordView));
        assertNull(error(login.mEmailView));

        submit(login, "ben@example.com", "secret7", false);
        assertTrue(login.isFinishing());
        assertEquals(EmailLoginActivity.R_OLD_USER, shadowOf(login).getResultCode());
        // A successful login signs Firebase in as this device's pid and finishes with R_OLD_USER.
        assertEquals(pid, FirebaseAuth.getInstance().getCurrentUser().getUid());
    }
}
