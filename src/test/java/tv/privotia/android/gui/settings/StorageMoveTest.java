/*
 * Tests moving the app's data directory from internal storage to an SD card and back, through the
 * memory setting and through Setup. ShadowSdCard makes ContextImpl report a second external files
 * directory under the static card folder. aFileAndACard creates that folder, registers its free
 * blocks with ShadowStatFs and writes a 4-byte clip into the data directory. Each move is captured
 * as the started ChangeSdCardService intent, run synchronously with onHandleIntent, and then the
 * main looper is idled so results posted to the UI take effect. backToInternal points the shared
 * Cache properties back at internal storage after every test.
 */
package tv.privotia.android.gui.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowStatFs;

import tv.privotia.android.R;
import tv.privotia.android.api.Privotia;
import tv.privotia.android.api.Setup;
import tv.privotia.android.api.links.DeepLinkManager;
import tv.privotia.android.controller.FileSystemController;
import tv.privotia.android.core.sdcard.ChangeSdCardService;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.util.ChangeSdCard;

/** J23: the memory setting moves the data directory to the SD card and switches the paths. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StorageMoveTest.ShadowSdCard.class)
public class StorageMoveTest {

    /**
     * Static because the shadow, which Robolectric creates itself, reads it; a test must set it
     * before anything asks for the external files directories.
     */
    static File card;

    /** A device with an SD card: a second external files directory on the card's volume. */
    @Implements(className = "android.app.ContextImpl")
    public static class ShadowSdCard extends ShadowContextImpl {
        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            // The second entry is the same package files path that aFileAndACard stores in
            // cardPath, so the move target and the asserted paths agree.
            return new File[] {getExternalFilesDir(type), new File(card, "Android/data/tv.privotia.android/files")};
        }
    }

    @After
    public void backToInternal() {
        // Cache properties are shared static state; without this reset the next test would start
        // with its data on the card.
        Cache.getProps().setPrivotiaPath(ChangeSdCard.PATH_PRIVOTIA);
        Cache.getProps().setSdCardChangedToExtern(false);
        Cache.updateAppValues();
    }

    private Application app;
    private File clip;
    private String cardPath;
    private MemoryPreferenceFragment memory;

    /** A card with the given free blocks, and a file in the data directory. */
    private void aFileAndACard(int freeBlocks) throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears Cache.db before each test that uses this helper.
        Cache.db = null;
        card = RuntimeEnvironment.getTempDirectory().create("sdcard").toFile();
        cardPath = card.getAbsolutePath() + "/Android/data/tv.privotia.android/files/";
        new File(cardPath).mkdirs();
        // Sets the card's StatFs figures (total, free and available blocks); with 0 free blocks
        // chooseTheCard meets the not-enough-memory dialog.
        ShadowStatFs.registerStats(card, 100000, freeBlocks, freeBlocks);
        // Four known bytes under the data root, so the copy can be checked byte for byte.
        clip = new File(FileSystemController.getRoot() + "c/c_1011s101.mp4");
        clip.getParentFile().mkdirs();
        Files.write(clip.toPath(), new byte[] {1, 2, 3, 4});
    }

    /** Puts a file in the data directory, opens the memory settings, ticks the SD card box and confirms: the move service's intent. */
    private Intent chooseTheCard(int freeBlocks) throws Exception {
        aFileAndACard(freeBlocks);

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                DeepLinkManager.buildOpenSettingMemory(app)).setup().get();
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            // Keeps the fragment in the field, where aFailedMoveToAFullCardUnticksTheBox reads it
            // after the move.
            if (f instanceof MemoryPreferenceFragment) memory = (MemoryPreferenceFragment) f;
        }
        CheckBoxPreference external = (CheckBoxPreference) memory.findPreference("ExternalStorage");
        assertTrue(external.isEnabled());
        // Ticking the box asks for confirmation, and in this dialog the neutral button confirms.
        external.performClick(memory.getPreferenceScreen());
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        if (freeBlocks == 0) { // "not enough memory": OK moves anyway
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The progress dialog is showing while the move service has not yet run.
        assertTrue(ChangeSdCard.progressDialog.isShowing());
        return nextMove();
    }

    /**
     * Skips any other services the app started until the move service's intent; if none is queued
     * the loop reaches null and the test fails with an exception.
     */
    private Intent nextMove() {
        Intent move = shadowOf(app).getNextStartedService();
        while (!ChangeSdCardService.class.getName().equals(move.getComponent().getClassName())) {
            move = shadowOf(app).getNextStartedService();
        }
        return move;
    }

    @Test
    public void movingToTheCardCopiesTheDataAndSwitchesThePaths() throws Exception {
        Intent move = chooseTheCard(100000);
        // create() and then a direct onHandleIntent call run the copy on the test thread, so the
        // assertions see its final state.
        ChangeSdCardService service = Robolectric.buildService(ChangeSdCardService.class, move).create().get();
        service.onHandleIntent(move);
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(new File(cardPath + ".privotia/c/c_1011s101.mp4").toPath()));
        assertFalse(clip.exists());
        assertEquals(cardPath, Cache.getProps().getPrivotiaPath());
        // After the move the data root is the card path plus ".privotia/", where the clip was
        // copied.
        assertEquals(cardPath + ".privotia/", FileSystemController.getRoot());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("ExternalStorage", false));
        assertEquals(app.getString(R.string.foregroundNotificationToSdCardTitle),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        // A finished move clears the progress dialog field and the in-progress flag.
        assertNull(ChangeSdCard.progressDialog);
        assertFalse(ChangeSdCard.isChangeSdCard());
    }

    @Test
    public void theSdkMovesTheDataToTheCardAndBackAndSaysWhereItIs() throws Exception {
        aFileAndACard(100000);
        final List<String> told = new ArrayList<>();
        // Records each callback as text, so the list shows both the order and the location of the
        // calls.
        Privotia.ChangeStorageLocationCallback callback = new Privotia.ChangeStorageLocationCallback() {
            public void onMovedTo(Privotia.StorageLocation where) { told.add("moved to " + where); }
            public void onFailed(Privotia.StorageLocation where) { told.add("failed, at " + where); }
        };
        Setup setup = new Setup();
        setup.context = app;
        // Locations run in enum order; the expected text shows ExternalSdCard first, then
        // InternalSdCard, so the data goes out and comes back.
        for (Privotia.StorageLocation where : Privotia.StorageLocation.values()) {
            setup.setLocation(where, callback);
            Intent move = nextMove();
            Robolectric.buildService(ChangeSdCardService.class, move).create().get().onHandleIntent(move);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(where, setup.getLocation());
        }
        assertEquals("[moved to ExternalSdCard, moved to InternalSdCard]", told.toString());
        // The clip is back at its internal path with the same bytes, and the card copy is gone.
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(clip.toPath()));
        assertFalse(new File(cardPath + ".privotia/c/c_1011s101.mp4").exists());
        assertFalse(ChangeSdCard.isChangeSdCard());
    }

    @Test
    public void aFailedCopyKeepsTheDataInternalAndSaysSo() throws Exception {
        Intent move = chooseTheCard(100000);
        // A plain file at the card's ".privotia" path blocks the directory that the copy needs,
        // which makes the move fail.
        Files.write(new File(cardPath + ".privotia").toPath(), new byte[] {0});
        Robolectric.buildService(ChangeSdCardService.class, move).create().get().onHandleIntent(move);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(clip.exists());
        assertEquals(ChangeSdCard.PATH_PRIVOTIA, Cache.getProps().getPrivotiaPath());
        assertFalse(new File(cardPath + ".privotia").exists());
        // The fallback is true, so the assertion passes only if false was explicitly stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("ExternalStorage", true));
        assertNull(ChangeSdCard.progressDialog);
        assertTrue(ChangeSdCard.isShowFailedMsg());
        assertEquals(app.getString(R.string.ChangeSdCardFailedMsg),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void backingOutOfTheQuestionUnticksTheBox() throws Exception {
        // Only the card folder is made here, with no clip and no StatFs figures, because the move
        // is never confirmed.
        card = RuntimeEnvironment.getTempDirectory().create("sdcard").toFile();
        new File(card, "Android/data/tv.privotia.android/files").mkdirs();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                DeepLinkManager.buildOpenSettingMemory(RuntimeEnvironment.getApplication())).setup().get();
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof MemoryPreferenceFragment) memory = (MemoryPreferenceFragment) f;
        }
        CheckBoxPreference external = (CheckBoxPreference) memory.findPreference("ExternalStorage");
        external.performClick(memory.getPreferenceScreen());
        // cancel() acts like pressing back on the confirmation dialog.
        ShadowAlertDialog.getLatestDialog().cancel(); // back
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(external.isChecked());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("ExternalStorage", true));
    }

    @Test
    public void aFailedMoveToAFullCardUnticksTheBox() throws Exception {
        // With 0 free blocks chooseTheCard also confirms the not-enough-memory dialog, and then
        // the blocked ".privotia" path makes the copy fail.
        Intent move = chooseTheCard(0);
        Files.write(new File(cardPath + ".privotia").toPath(), new byte[] {0});
        Robolectric.buildService(ChangeSdCardService.class, move).create().get().onHandleIntent(move);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((CheckBoxPreference) memory.findPreference("ExternalStorage")).isChecked());
    }
}
