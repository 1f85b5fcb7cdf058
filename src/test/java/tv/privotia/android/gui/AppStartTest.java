package tv.privotia.android.gui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.privotia.android.gui.program.ProgramActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsAndOpensTheProgramScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        ProgramActivity activity = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        assertNotNull(activity);
    }
}
