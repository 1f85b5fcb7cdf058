/*
 * Drives the settings screens the way a user would and checks that each stored value reaches the
 * code that reads it. A test opens SettingsActivity from a deep-link intent or from the drawer's
 * intent, and open/shown idle the main looper and return the first PreferenceFragment on screen.
 * tap clicks the list row for a key through the PreferenceScreen and returns the dialog that
 * opens, and ok presses that dialog's positive button. Assertions then read the default
 * SharedPreferences or the app's own readers. setUp wipes those preferences, so every default the
 * tests assert comes from the screens themselves.
 */
package tv.privotia.android.gui.settings;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.privotia.android.api.links.DeepLinkManager;
import tv.privotia.android.api.player.PlaybackManager;
import tv.privotia.android.api.util.SleepTimer;
import tv.privotia.android.controller.AppInfoController;
import tv.privotia.android.controller.DeviceInfoController;
import tv.privotia.android.gui.util.NavigationViewHelper;
import tv.privotia.android.util.MinutesPreferenceHelper;
import tv.privotia.android.util.PreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Default SharedPreferences of the test application, the same store the preference screens
     * write into.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit is synchronous, so the store is empty before any activity in the test reads it.
        prefs.edit().clear().commit();
    }

    /**
     * setup() takes the activity through create, start and resume before the shown fragment is
     * looked up.
     */
    private static PreferenceFragment open(Intent intent) {
        return shown(Robolectric.buildActivity(SettingsActivity.class, intent).setup().get());
    }

    private static PreferenceFragment shown(Activity activity) {
        // Runs work posted to the main looper, such as pending fragment transactions, so the
        // fragment list is complete when it is read.
        shadowOf(getMainLooper()).idle();
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof PreferenceFragment) return (PreferenceFragment) f;
        }
        // Reached only when no PreferenceFragment is attached, which fails the test.
        throw new AssertionError("no preference screen shown");
    }

    /** Taps the preference as its list row would; returns the dialog it opens, if any. */
    private static AlertDialog tap(PreferenceFragment fragment, String key) {
        // Matching rows by identity against findPreference(key) finds the row's position, so
        // onItemClick runs the same click path as a real row tap; if the key is absent, no row
        // matches and nothing is clicked.
        PreferenceScreen screen = fragment.getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == fragment.findPreference(key)) screen.onItemClick(null, null, i, i);
        }
        shadowOf(getMainLooper()).idle();
        // Only a DialogPreference yields a dialog here; for checkboxes and other rows the tap just
        // toggles and null is returned.
        return fragment.findPreference(key) instanceof DialogPreference
                ? (AlertDialog) ((DialogPreference) fragment.findPreference(key)).getDialog() : null;
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's posted work, such as persisting the value and updating the summary,
        // finish before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void dataSyncActionOpensTheSyncScreenAndTheTimeWindowReachesTheSync() {
        PreferenceFragment sync = open(DeepLinkManager.buildOpenSettingDataSync(RuntimeEnvironment.getApplication()));
        assertTrue(sync instanceof DataSyncPreferenceFragment);
        DownloadStartTimePerference start = (DownloadStartTimePerference) sync.findPreference("DownloadStartTime");
        assertEquals("From 01:00", start.getSummary().toString());
        // The store was cleared in setUp, so 300 (05:00 in minutes) must have been written by the
        // opened screen; the fallback 6 is never seen.
        assertEquals(300, prefs.getInt("DownloadEndTime", 6));
        // The start-time row stays disabled until the time-slot switch is on.
        assertFalse(start.isEnabled());

        tap(sync, "DownloadAtStart");
        // Read back through the app's own PreferenceManager rather than Android's, which proves
        // the key the screen writes is the key the reader uses.
        assertTrue(PreferenceManager.isDownloadAtStart());
        tap(sync, "DownloadTimeSlot");
        assertTrue(prefs.getBoolean("DownloadTimeSlot", false));
        assertTrue(start.isEnabled());
        // tap returns the open time-picker dialog, so the picker can be set to 22:30 before OK is
        // pressed.
        AlertDialog dialog = tap(sync, "DownloadStartTime");
        start.mPicker.setCurrentHour(22);
        start.mPicker.setCurrentMinute(30);
        ok(dialog);
        assertEquals("From 22:30", start.getSummary().toString());
        int from = prefs.getInt("DownloadStartTime", 1);
        // Times are stored as minutes since midnight: 22 * 60 + 30 = 1350.
        assertEquals(22 * 60 + 30, from);
        // The hour is set to 23 and the minutes stay at the current minute, so the time is 23:00
        // to 23:59, later than 22:30 in a window that wraps past midnight to 300 (05:00).
        java.util.Calendar night = java.util.Calendar.getInstance();
        night.set(java.util.Calendar.HOUR_OF_DAY, 23);
        assertTrue(MinutesPreferenceHelper.isInInterval(from, prefs.getInt("DownloadEndTime", 6), night));
    }

    @Test
    public void drawerSettingsListTheSectionsAndEachStoresWhatItsReaderReads() {
        // A plain host activity gives NavigationViewHelper something to start from; the settings
        // intent it sends is captured from the shadow and never launched.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NavigationViewHelper.showSettings(host);
        Intent settings = shadowOf(host).getNextStartedActivity();
        PreferenceActivity list = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        assertEquals(4, list.getListAdapter().getCount());
        // Header 3 of the four is the player section, shown by its fragment type on the next line.
        list.onHeaderClick((PreferenceActivity.Header) list.getListAdapter().getItem(3), 3);
        PreferenceFragment player = shown(list);
        assertTrue(player instanceof PlayerPreferenceFragment);

        assertTrue(new PlaybackManager().isAutoPlay());
        // The row's key is "autoskip", but the value it writes is the one PlaybackManager reads as
        // auto-play.
        tap(player, "autoskip");
        assertFalse(new PlaybackManager().isAutoPlay());
        assertFalse(player.findPreference("playlist_order").isEnabled());
        // With auto-play off, the playlist order row is disabled and "0" has been written even
        // though the store started empty.
        assertEquals("0", prefs.getString("playlist_order", null));
        SleepTimerPerference sleep = (SleepTimerPerference) player.findPreference("sleep_timer");
        AlertDialog dialog = tap(player, "sleep_timer");
        sleep.mPicker.setValue(45);
        ok(dialog);
        assertEquals("45 min", sleep.getSummary().toString());
        SleepTimer.getInstance().setTimer();
        // mStopTime lies 45 minutes ahead, less the time spent since setTimer; 45 * 60000 =
        // 2,700,000 ms is the upper bound and 44 minutes is the lower one.
        long left = SleepTimer.getInstance().mStopTime - System.currentTimeMillis();
        assertTrue(left > 44 * 60000L && left <= 45 * 60000L);

        assertTrue(open(DeepLinkManager.buildOpenSettingDataSync(host)) instanceof DataSyncPreferenceFragment);
        // The default minimum battery level, 50, reaches DeviceInfoController just by opening the
        // data-sync screen.
        assertEquals(50, DeviceInfoController.getMinBatteryLeft());
        PreferenceFragment memory = open(DeepLinkManager.buildOpenSettingMemory(host));
        assertTrue(memory instanceof MemoryPreferenceFragment);
        assertEquals("FALLBACK", AppInfoController.getManualContentType());
        SeekBarPerference minStorage = (SeekBarPerference) memory.findPreference("MinStorage");
        dialog = tap(memory, "MinStorage");
        // Clamped to the seek bar's maximum, so the value that is stored and checked is whatever
        // the bar really accepted.
        minStorage.mSeekBar.setProgress(Math.min(200, minStorage.mSeekBar.getMax()));
        int chosen = minStorage.mSeekBar.getProgress();
        ok(dialog);
        assertEquals(chosen, PreferenceManager.getKeyMinStorage());
        assertEquals(chosen + " MB", minStorage.getSummary().toString());

        // EXTRA_SHOW_FRAGMENT on the drawer intent opens the notification fragment directly
        // instead of the header list.
        settings.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, NotificationPreferenceFragment.class.getName());
        PreferenceFragment notes = open(settings);
        tap(notes, "ShowNotification");
        assertFalse(PreferenceManager.isShowNotification());
    }
}
