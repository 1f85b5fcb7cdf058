/*
 * Exercises the slot page against the test backend. Each test loads the catalog and network state
 * with start or TestBackend, opens SlotActivity from a deep link or a catalog-style intent, and
 * waits until ClipsFragment replaces the placeholder in the clips container. The tests then book
 * with the FAB, switch downloads on, use the clip context menu, go offline, decline the metered
 * dialog or leave during loading, and check Cache, RemoteDataProgram and what the backend
 * received. The app's sync runs in DownloadService, which Robolectric only queues, so waitFor
 * idles the looper and runs every queued DownloadService until a condition holds. stopSync stops
 * downloads after each test and calls Util.setWifiChanged.
 */
package tv.privotia.android.gui.slot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.ContextMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import backend.Backend;
import tv.privotia.android.R;
import tv.privotia.android.TestBackend;
import tv.privotia.android.api.links.DeepLinkManager;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.controller.StateController;
import tv.privotia.android.core.data.program.RemoteDataProgram;
import tv.privotia.android.gui.catalog.channels.CatalogBrowseTest;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Entry;
import tv.privotia.android.util.Tracker;
import tv.privotia.android.util.Util;
import tv.privotia.android.util.download.DownloadService;

@RunWith(RobolectricTestRunner.class)
public class SlotActivityTest {

    @After
    public void stopSync() {
        DownloadController.getDownloadController().stopDownload();
        Util.setWifiChanged();
    }

    @Test
    public void slotPageShowsSlotAndClipsAndBooksWithAutoDownload() throws Exception {
        // The pid identifies this installation when asking the backend which slots it has booked.
        final String pid = start();
        Intent intent = DeepLinkManager.buildOpenSlotIntent(RuntimeEnvironment.getApplication(), "101");
        final SlotActivity activity = Robolectric.buildActivity(SlotActivity.class, intent).setup().get();
        ClipAdapter clips = waitForClips(activity);
        // Collects the text of every view on the page, so the title and description are checked
        // wherever they are laid out.
        String shown = CatalogBrowseTest.texts(activity.getWindow().getDecorView()).toString();
        assertTrue(shown, shown.contains("Morning News") && shown.contains("The day's headlines in five minutes."));
        assertEquals("Headlines at seven", clips.getClipTitle(0));
        assertEquals("Evening summary", clips.getClipTitle(1));

        // The first FAB tap books the slot with sync mode 1, and the download switch raises it to
        // 2.
        activity.mFab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, RemoteDataProgram.getInstance().getSlotSyncMode("101"));
        ((SwitchCompat) activity.findViewById(R.id.downloadSwitch)).performClick();
        assertEquals(2, RemoteDataProgram.getInstance().getSlotSyncMode("101"));

        // Closing the slot page starts a sync; the backend records mode 2 as "download" and
        // receives an ADDSLOT line for it.
        RemoteDataProgram.getInstance().onSlotActivityClosed();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "download".equals(Backend.bookedSlots(pid).get("101"));
            }
        });
        assertTrue(Backend.lastPlaylistRequest().contains("\nADDSLOT=101:download\n"));

        // On a slot booked for download the FAB asks for confirmation, and the positive button
        // unbooks.
        activity.mFab.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Tracker.saveTrackingData();
        TestBackend.waitFor(10, new Callable<Boolean>() {
            public Boolean call() {
                StringBuffer table = new StringBuffer();
                Cache.getTrackingAsString(table);
                // The unsubscribe line may still be in the local tracking table or already
                // uploaded, so both are searched.
                return (table + Backend.trackingLines().toString()).contains(";SLOT_UNSUBSCRIBE;101");
            }
        });
    }

    @Test
    public void clipMenuAndUnbookingChangeCacheAndTheNextPlaylistRequest() throws Exception {
        final String pid = start();
        // The extra "mSlotId" is how the catalog opens the page, as opposed to the deep link.
        Intent fromCatalog = new Intent(RuntimeEnvironment.getApplication(), SlotActivity.class).putExtra("mSlotId", "102");
        SlotActivity activity = Robolectric.buildActivity(SlotActivity.class, fromCatalog).setup().get();
        ClipAdapter clips = waitForClips(activity);
        ClipsFragment fragment = (ClipsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_clips);
        // A FAB tap alone gives mode 1, which the backend records as "favorite" once the page is
        // closed.
        activity.mFab.performClick();
        RemoteDataProgram.getInstance().onSlotActivityClosed();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "favorite".equals(Backend.bookedSlots(pid).get("102"));
            }
        });
        // The row count before hiding, compared after the first hide.
        int rows = clips.getItemCount();
        Entry first = Cache.getSlot("102").getClips().get(0).getEntry();
        Entry second = Cache.getSlot("102").getClips().get(1).getEntry();

        // menuItem supplies row position 1, so these actions apply to the second clip: bookmarking
        // sets its manual download state to 2, and delete sets it to 1 and its download state to
        // 0.
        assertTrue(fragment.onContextItemSelected(menuItem(R.id.action_clip_bookmark, 1)));
        assertEquals(2, second.getManualDownloadState());
        assertTrue(fragment.onContextItemSelected(menuItem(R.id.action_clip_delete, 1)));
        assertEquals(1, second.getManualDownloadState());
        assertEquals(0, second.getDownloadState());
        // Delete-and-hide on row 0 marks the first clip invisible and removes its row.
        assertTrue(fragment.onContextItemSelected(menuItem(R.id.action_clip_delete_and_hide, 0)));
        assertTrue(first.isInvisible());
        assertEquals(rows - 1, clips.getItemCount());
        // The former second clip is now at row 0; once both are hidden, a reopened page shows the
        // all-deleted text.
        assertTrue(fragment.onContextItemSelected(menuItem(R.id.action_clip_delete_and_hide, 0)));
        SlotActivity reopened = Robolectric.buildActivity(SlotActivity.class, fromCatalog).setup().get();
        // idleFor also runs posts delayed by up to a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.no_clips_info_text_all_deleted),
                ((TextView) reopened.findViewById(R.id.noClipsInfo)).getText().toString());

        // Here the FAB sets mode 0 with no confirmation step, and the next manual sync reports the
        // slot as "history".
        activity.mFab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, RemoteDataProgram.getInstance().getSlotSyncMode("102"));
        DownloadController.getDownloadController().startManualDownload(false, RuntimeEnvironment.getApplication(), true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "history".equals(Backend.bookedSlots(pid).get("102"));
            }
        });
        assertTrue(Backend.lastPlaylistRequest().contains("\nADDSLOT=102:history\n"));
    }

    @Test
    public void offlineSlotPageGivesTheOfflineReason() throws Exception {
        TestBackend.catalog();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device offline, so the page shows NoClipsFragment with
        // the offline reason.
        shadowOf(cm).setActiveNetworkInfo(null);
        Util.setWifiChanged();
        SlotActivity activity = Robolectric.buildActivity(SlotActivity.class,
                DeepLinkManager.buildOpenSlotIntent(RuntimeEnvironment.getApplication(), "104")).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_clips) instanceof NoClipsFragment);
        assertEquals(activity.getString(R.string.no_clips_info_text_offline),
                ((TextView) activity.findViewById(R.id.noClipsInfo)).getText().toString());
    }

    @Test
    public void clipTapsAreHandledAgainAfterTheMeteredDialogIsDeclined() throws Exception {
        start();
        TestBackend.network(false);
        // The same check runs on two slots; the slot id is the assertion message, so a failure
        // names the slot.
        for (String slotId : new String[]{"104", "105"}) { // a video and an audio slot, neither downloaded
            SlotActivity activity = Robolectric.buildActivity(SlotActivity.class,
                    DeepLinkManager.buildOpenSlotIntent(RuntimeEnvironment.getApplication(), slotId)).setup().get();
            String clipId = waitForClips(activity).getClipId(0);
            // With network(false) set, tapping a clip that is not downloaded asks through a
            // dialog, which is declined with the negative button.
            activity.onClipClicked(clipId);
            AlertDialog metered = (AlertDialog) ShadowDialog.getLatestDialog();
            metered.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            activity.onClipClicked(clipId);
            // A second tap must open a new dialog, which proves the tap is handled again after
            // declining.
            assertNotSame(slotId, metered, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void clipsShowAfterTheUserLeftWhileTheyWereLoading() throws Exception {
        start();
        ActivityController<SlotActivity> page = Robolectric.buildActivity(SlotActivity.class,
                DeepLinkManager.buildOpenSlotIntent(RuntimeEnvironment.getApplication(), "106")).setup();
        // Stops the page and saves its state while loading is still running, then waits until
        // Cache reports the slot booked before restarting it.
        page.pause().stop().saveInstanceState(new Bundle());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return StateController.SlotState.isBooked(Cache.getSlot("106"));
            }
        });
        page.restart().resume();
        assertEquals("Bread basics", waitForClips(page.get()).getClipTitle(0));
    }

    static String start() throws Exception {
        TestBackend.catalog();
        // Every test that calls start sets supported video format 2 and switches the network on.
        Cache.setSupportsVideoFormat(2);
        TestBackend.network(true);
        return Cache.getProps().getPid();
    }

    static RoboMenuItem menuItem(int id, final int position) {
        // Overrides getMenuInfo so the fragment sees the row position as a long press on the
        // RecyclerView would report it.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new ContextMenuRecyclerView.RecyclerContextMenuInfo(position, 0);
            }
        };
    }

    /**
     * Waits until the clips container holds a ClipsFragment rather than a placeholder, and returns
     * its adapter.
     */
    static ClipAdapter waitForClips(final SlotActivity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_clips) instanceof ClipsFragment;
            }
        });
        return ((ClipsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_clips)).mAdapter;
    }

    /** Idles the main looper and runs the sync service the app starts, until done (at most 30 s). */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 300 rounds with a real 100 ms sleep, which lets background threads progress
        // between rounds.
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Drains every queued service start, running each DownloadService through create and
            // startCommand and dropping the rest.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (started.getComponent().getClassName().equals(DownloadService.class.getName())) {
                    Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
                }
            }
            Thread.sleep(100);
        }
        // Checks once more, so a timeout fails as an assertion.
        assertTrue(done.call());
    }
}
