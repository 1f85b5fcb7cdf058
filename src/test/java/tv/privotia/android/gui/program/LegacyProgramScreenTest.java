/*
 * Tests of ProgramActivityOld, the screen the program's up button switches to. The first test
 * checks the switch, then the legacy screen's flipper and program grid, the IRL survey session and
 * the catalog tooltip at the FAB over three visits, including the tooltip's return once its
 * capping time has passed. The second test checks that a failed storage write check shows its
 * warning at start. Static state shared with the app includes SurveySession.appContext, the
 * ToolTipData singleton, PreferenceManager values and App.writeToStorageCheckedTime.
 */
package tv.privotia.android.gui.program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentManager;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import survey.session.SurveySession;
import tv.privotia.android.R;
import tv.privotia.android.TestBackend;
import tv.privotia.android.controller.FileSystemController;
import tv.privotia.android.gui.App;
import tv.privotia.android.gui.flipper.FlipperFragment;
import tv.privotia.android.gui.tooltips.ToolTipData;
import tv.privotia.android.gui.tooltips.ToolTipRules;
import tv.privotia.android.util.PreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class LegacyProgramScreenTest {

    @Test
    public void upOpensTheLegacyProgramWithFlipperSurveyAndCatalogTooltip() throws Exception {
        TestBackend.catalog();
        TestBackend.sync("101");
        PreferenceManager.setUserHasSeenCurrentPrivacyVersion();
        PreferenceManager.setAllowInfOnlineSurvey(true);
        ProgramActivity program = Robolectric.buildActivity(ProgramActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The home menu item is the toolbar's up button.
        shadowOf(program).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(program).getNextStartedActivity();
        assertEquals(ProgramActivityOld.class.getName(), up.getComponent().getClassName());
        // The flags must be exactly NEW_TASK | CLEAR_TASK, so the legacy screen replaces the whole
        // task and the program screen finishes.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, up.getFlags());
        assertTrue(program.isFinishing());

        ProgramActivityOld legacy = Robolectric.buildActivity(ProgramActivityOld.class, up).setup().get();
        // Advances the looper by 1.5 s so work the screen posts with a delay has run before its
        // fragments and session are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        FragmentManager fm = legacy.getSupportFragmentManager();
        assertTrue(fm.findFragmentById(R.id.fragment_flipper) instanceof FlipperFragment);
        ProgramFragment grid = (ProgramFragment) fm.findFragmentById(R.id.fragment_program);
        // Position 1 holds the synced slot; position 0 has no slot id, as in the lists the grid
        // test expects.
        assertEquals("101", grid.mAdapter.getSlotId(1));
        assertTrue(legacy.mIRLSessionStarted);
        assertSame(legacy, SurveySession.appContext);

        // A second activity built from the same intent stands for the next visit. Only here is the
        // OpenCatalog tooltip expected at the FAB.
        ProgramActivityOld nextVisit = Robolectric.buildActivity(ProgramActivityOld.class, up).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(ToolTipRules.ToolTipKind.OpenCatalog, nextVisit.mToolTip);
        assertNotNull("catalog tooltip at the FAB", nextVisit.mToolTipsManager.find(R.id.fab));
        // Tapping the FAB must open ProgramActivity, remove the tooltip, and count exactly one
        // OpenCatalog action.
        nextVisit.mFab.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(ProgramActivity.class.getName(), shadowOf(nextVisit).getNextStartedActivity().getComponent().getClassName());
        assertNull(nextVisit.mToolTipsManager.find(R.id.fab));
        assertEquals(1, ToolTipData.getInstance().getActionCount(ToolTipRules.ToolTipKind.OpenCatalog));

        // shown 11 minutes ago with a full skip counter: past the remote capping time (600 s) it is due again
        PreferenceManager.setKeyToolTipLastShown(System.currentTimeMillis() - 11 * 60 * 1000, "OpenCatalog");
        // With both conditions set, the third visit must show the tooltip again, even though its
        // action was already counted once.
        ToolTipData.getInstance().setToolTipCountNotShown(10, ToolTipRules.ToolTipKind.OpenCatalog);
        ProgramActivityOld later = Robolectric.buildActivity(ProgramActivityOld.class, up).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNotNull("catalog tooltip again", later.mToolTipsManager.find(R.id.fab));
    }

    @Test
    public void storageThatCannotBeWrittenShowsTheWarningAtStart() throws Exception {
        TestBackend.sync("101");
        PreferenceManager.setUserHasSeenCurrentPrivacyVersion();
        App.writeToStorageCheckedTime = 0; // as at the app's start
        // a leftover test file the check cannot delete
        new File(FileSystemController.getRoot(), FileSystemController.CAN_WRITE_TO_STORAGE_TEST_FILE_NAME + "/kept").mkdirs();
        // No intent is given, so the activity starts with the default one and the storage check
        // runs because the checked time was reset to 0.
        ProgramActivityOld legacy = Robolectric.buildActivity(ProgramActivityOld.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The warning is recognised by its title, which must equal the
        // DlgTitleCantWriteToInternalStorage string.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(legacy.getString(R.string.DlgTitleCantWriteToInternalStorage), shadowOf(warning).getTitle().toString());
    }
}
