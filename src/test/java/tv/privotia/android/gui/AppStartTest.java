/*
 * Starts the test application and checks what App.onCreate left in place: a registered runtime
 * PrivotiaBroadcastReceiver and a Picasso singleton. After syncing slot 101 it opens the program
 * screen from a launcher intent. The screen must stay open, start no welcome screen and show a
 * pager whose first tab is home. The ad-id check's stored ids are used to tell when it has
 * finished; they are removed between the two waits, so the second wait needs a new run after the
 * launch.
 */
package tv.privotia.android.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import tv.privotia.android.R;
import tv.privotia.android.TestBackend;
import tv.privotia.android.core.receiver.PrivotiaBroadcastReceiver;
import tv.privotia.android.gui.program.ProgramActivity;
import tv.privotia.android.util.PreferenceManager;
import tv.privotia.android.util.UserRegistration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsAndOpensTheProgramScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        boolean receiver = false;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            // Looks at every registered receiver; one match is enough.
            receiver |= w.getBroadcastReceiver() instanceof PrivotiaBroadcastReceiver;
        }
        assertTrue("runtime receiver registered", receiver);
        try {
            // Picasso refuses a second singleton with IllegalStateException, so if this call
            // succeeds, App.onCreate did not set one.
            Picasso.setSingletonInstance(new Picasso.Builder(app).build());
            fail("App.onCreate sets the Picasso singleton");
        } catch (IllegalStateException expected) {
        }

        TestBackend.sync("101");
        // Waits for the startup check first, so that run cannot write the keys back after they are
        // removed below.
        waitForAdIdCheck();
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .remove(UserRegistration.SP_KEY_REGISTERED_AD_ID).remove(UserRegistration.SP_KEY_REGISTERED_APPBOY_ID).commit();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ProgramActivity activity = Robolectric.buildActivity(ProgramActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        // No next started activity means the launch did not redirect anywhere.
        assertNull("registered users skip the welcome screen", shadowOf(activity).getNextStartedActivity());
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertNotNull(pager.getAdapter());
        assertEquals(activity.getString(R.string.tab_label_home), pager.getAdapter().getPageTitle(0));
        waitForAdIdCheck();
    }

    /** The ad-id check stores the ids it registered (empty here: no Play services). */
    private static void waitForAdIdCheck() throws InterruptedException {
        // The value stays null until the check stores it; an empty string already counts as done.
        for (int i = 0; i < 100 && PreferenceManager.getString(UserRegistration.SP_KEY_REGISTERED_APPBOY_ID) == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull("ad-id check ran", PreferenceManager.getString(UserRegistration.SP_KEY_REGISTERED_APPBOY_ID));
    }
}
