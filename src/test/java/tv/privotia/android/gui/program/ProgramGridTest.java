/*
 * Robolectric tests of the home tab's program grid in ProgramActivity. The first test loads three
 * synced slots with two pinned and checks the list of ids per position, the drag and swipe rules,
 * reordering, swipe removal with undo, the delayed unbooking once undo is gone, and a reopened
 * slot coming back. The second test publishes a Remote Config limit and checks that a banner ad
 * inserted into the grid does not count against the history length. Helpers reach the grid through
 * the home tab's child fragment, read the ItemTouchHelper callback by reflection and search the
 * view tree for the undo button.
 */
package tv.privotia.android.gui.program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import tv.privotia.android.R;
import tv.privotia.android.TestBackend;
import tv.privotia.android.api.ads.DisplayAdManager;
import tv.privotia.android.core.data.program.RemoteDataProgram;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.util.PreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class ProgramGridTest {

    @Test
    public void gridShowsBookedSlotsReordersAndRemovesWithUndo() throws Exception {
        TestBackend.catalog();
        TestBackend.sync("101", "102", "103");
        // The two pinned slots form the first section and 103 the second. The expected list below
        // is ["", 101, 102, "", 103], with each section led by an entry that has no slot id.
        RemoteDataProgram.getInstance().pinSlot("101");
        RemoteDataProgram.getInstance().pinSlot("102");
        PreferenceManager.setUserHasSeenCurrentPrivacyVersion();
        ActivityController<ProgramActivity> screen = Robolectric.buildActivity(ProgramActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        ProgramActivity activity = screen.get();
        idle(0);
        ProgramFragment fragment = programFragment(activity);
        RecyclerView grid = fragment.mRecyclerView;
        ProgramAdapter adapter = fragment.mAdapter;
        // Loading ends off the main thread, so this waits up to 100 × 100 ms of wall time for all
        // five entries.
        for (int i = 0; i < 100 && adapter.getItemCount() < 5; i++) {
            Thread.sleep(100);
            idle(0);
        }
        assertEquals(Arrays.asList("", "101", "102", "", "103"), ids(adapter));
        assertEquals("Morning News", adapter.getSlotName(1));
        // All five rows are laid out as child views, so findViewHolderForAdapterPosition below
        // finds a holder for each position.
        assertEquals(5, grid.getChildCount());

        ItemTouchHelper.Callback touch = touchCallback(grid);
        // makeMovementFlags(drag, swipe) uses ItemTouchHelper's bits UP 1, DOWN 2, LEFT 4, RIGHT 8
        // and END 32. The entry at 0 can neither move nor be swiped. A pinned slot drags in all
        // four directions (15) and swipes to END (32). The unpinned 103 can only be swiped. A
        // pinned slot may not be dropped over an unpinned one.
        assertEquals(0, touch.getMovementFlags(grid, grid.findViewHolderForAdapterPosition(0)));
        assertEquals(ItemTouchHelper.Callback.makeMovementFlags(15, 32), touch.getMovementFlags(grid, grid.findViewHolderForAdapterPosition(1)));
        assertEquals(ItemTouchHelper.Callback.makeMovementFlags(0, 32), touch.getMovementFlags(grid, grid.findViewHolderForAdapterPosition(4)));
        assertFalse(touch.canDropOver(grid, grid.findViewHolderForAdapterPosition(1), grid.findViewHolderForAdapterPosition(4)));

        // Calls onMoved directly, as a finished drag would. The swap must also be stored, so 102
        // gets a lower position in Cache than 101.
        touch.onMoved(grid, grid.findViewHolderForAdapterPosition(1), 1, grid.findViewHolderForAdapterPosition(2), 2, 0, 0);
        idle(0);
        assertEquals(Arrays.asList("", "102", "101", "", "103"), ids(adapter));
        assertTrue(Cache.getSlot("102").getPos() < Cache.getSlot("101").getPos());

        // The swiped row leaves the list at once, and an undo button appears. Clicking it restores
        // 103, and nothing is recorded as unsubscribed.
        touch.onSwiped(grid.findViewHolderForAdapterPosition(4), ItemTouchHelper.END);
        idle(0);
        assertEquals(Arrays.asList("", "102", "101", ""), ids(adapter));
        Button undo = undoButton(activity.findViewById(android.R.id.content), activity.getString(R.string.undo));
        undo.performClick();
        idle(0);
        assertEquals(Arrays.asList("", "102", "101", "", "103"), ids(adapter));
        assertEquals("", Cache.getUnsubscribedSlotsAsString());

        touch.onSwiped(grid.findViewHolderForAdapterPosition(1), ItemTouchHelper.END);
        // Five seconds of looper time let the undo offer lapse. Only then is 102 recorded, in the
        // form "102," with a trailing comma, and the undo button is gone.
        idle(5000);
        assertEquals(Arrays.asList("", "101", "", "103"), ids(adapter));
        assertEquals("unbooked once the undo is gone", "102,", Cache.getUnsubscribedSlotsAsString());
        assertNull(undoButton(activity.findViewById(android.R.id.content), activity.getString(R.string.undo)));

        // After pause and resume, the re-added 102 is not pinned again: it returns in the second
        // section, ahead of 103.
        RemoteDataProgram.getInstance().addSlot("102"); // its slot page is opened again
        screen.pause().resume();
        idle(1000);
        assertEquals(Arrays.asList("", "101", "", "102", "103"), ids(adapter));
    }

    @Test
    @Config(qualifiers = "land")
    public void aBannerAdIsNotCountedAsHistory() throws Exception {
        // Limits history to one item; the finally block removes the value again for later tests.
        publish("ProgramMaxHistoryItemCount=1\n");
        try {
            TestBackend.catalog();
            TestBackend.sync("101", "102", "103");
            RemoteDataProgram.getInstance().pinSlot("101");
            RemoteDataProgram.getInstance().pinSlot("102");
            PreferenceManager.setUserHasSeenCurrentPrivacyVersion();
            ProgramFragment fragment = programFragment(Robolectric.buildActivity(ProgramActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get());
            final ProgramAdapter adapter = fragment.mAdapter;
            // In landscape the loaded grid has four entries: 101, 102, one entry without an id,
            // and 103.
            TestBackend.waitFor(10, () -> adapter.getItemCount() == 4);
            fragment.onAdReady(DisplayAdManager.Type.Parallax);
            idle(0);
            // The ad is the second entry without an id, right after the history header. With a
            // limit of one, opening 103 and closing its page may only leave this list unchanged if
            // the ad is not counted as a history item.
            List<String> shown = Arrays.asList("101", "102", "", "", "103"); // the ad under the history header
            assertEquals(shown, ids(adapter));
            RemoteDataProgram.getInstance().onSlotOpened("103");
            RemoteDataProgram.getInstance().onSlotActivityClosed();
            idle(1000);
            assertEquals(shown, ids(adapter));
        } finally {
            publish(null);
        }
    }

    /** Publishes these Remote Config values (a Java properties text; null: none) and activates them. */
    private static void publish(String values) throws Exception {
        // null clears the property. Any other text is written to a temporary properties file that
        // is deleted on JVM exit, and that file's path is put in the property.
        if (values == null) {
            System.clearProperty("firebase.remoteconfig.template");
        } else {
            File published = File.createTempFile("remote-config", ".properties");
            published.deleteOnExit();
            Files.write(published.toPath(), values.getBytes(StandardCharsets.UTF_8));
            System.setProperty("firebase.remoteconfig.template", published.getPath());
        }
        // fetch(0) asks for values with a cache expiration of zero seconds, and activateFetched
        // makes them the active ones right away.
        FirebaseRemoteConfig.getInstance().fetch(0);
        FirebaseRemoteConfig.getInstance().activateFetched();
    }

    private static void idle(long millis) {
        // First advances looper time by millis, running what becomes due, then runs everything
        // still pending; idle(0) only runs pending work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ItemTouchHelper.Callback touchCallback(RecyclerView grid) throws Exception {
        // ItemTouchHelper attaches itself to the RecyclerView as an item decoration, so it is
        // found there. Its callback is read from the private mCallback field because the class
        // offers no getter for it.
        for (int i = 0; i < grid.getItemDecorationCount(); i++) {
            if (grid.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                return (ItemTouchHelper.Callback) callback.get(grid.getItemDecorationAt(i));
            }
        }
        throw new AssertionError("no touch helper");
    }

    private static Button undoButton(View view, String text) {
        // Depth-first search for a Button whose text equals the given text exactly; returns null
        // when the tree has none.
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = undoButton(((ViewGroup) view).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    private static List<String> ids(ProgramAdapter adapter) {
        List<String> ids = new ArrayList<String>();
        // One entry per adapter position, with "" where the position holds no slot.
        for (int i = 0; i < adapter.getItemCount(); i++) ids.add(adapter.getSlotId(i));
        return ids;
    }

    private static ProgramFragment programFragment(ProgramActivity activity) {
        // The home tab is the ProgramWithFlipperFragment, and the grid is its child fragment with
        // id fragment_program. It fails if that tab is not attached yet.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ProgramWithFlipperFragment) {
                return (ProgramFragment) f.getChildFragmentManager().findFragmentById(R.id.fragment_program);
            }
        }
        throw new AssertionError("no home tab");
    }
}
