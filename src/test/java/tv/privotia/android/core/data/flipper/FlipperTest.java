/*
 * Tests how the flipper cards on ProgramActivity are built from three sources. These are card
 * entries written to the Firebase database under RemoteFlipperData.SUBPATH and the RemoteConfig
 * flipper name, the booking slides stored by a sync, and the recommendation clip slides loaded by
 * RecommendationHelper. Each card has a type and a posIn, the index of the slide or recommendation
 * it shows. Two slot cards with the same posIn yield one card, a posIn with no slide yields none,
 * and later writes to the node update open adapters once the main looper runs. Other tests cover
 * the reload rule for the recommendations file, storing a slide without an image, and keeping a
 * slide known after its recommendation is shown.
 */
package tv.privotia.android.core.data.flipper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import tv.privotia.android.R;
import tv.privotia.android.TestBackend;
import tv.privotia.android.api.catalog.Catalog;
import tv.privotia.android.controller.FileSystemController;
import tv.privotia.android.core.data.config.RemoteConfig;
import tv.privotia.android.gui.flipper.FlipperAdapter;
import tv.privotia.android.gui.program.ProgramActivity;
import tv.privotia.android.playlist.data.BookingSlide;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.FlipperDataParser;
import tv.privotia.android.playlist.data.RecommendationClipSlide;
import tv.privotia.android.playlist.data.RecommendationHelper;

/** J25: the sync's flipper slides and the recommendations fill the flipper cards of the Home tab. */
@RunWith(RobolectricTestRunner.class)
public class FlipperTest {

    /**
     * posIn picks an entry by index in its list. For example, a recommendation card with posIn 2
     * shows recommendations.get(2).
     */
    private static Map<String, Object> card(int type, int posIn) {
        Map<String, Object> card = new HashMap<>();
        card.put("type", type);
        card.put("posIn", posIn);
        return card;
    }

    private static FlipperAdapter cards(ProgramActivity activity) {
        return (FlipperAdapter) ((RecyclerView) activity.findViewById(R.id.my_recycler_view)).getAdapter();
    }

    @Test
    public void syncedSlidesAndRecommendationsAreShownAsFlipperCards() throws Exception {
        Map<String, Object> flipper = new HashMap<>();
        flipper.put("a", card(FlipperEntryData.FLIPPER_SLOT_TYPE, 0));
        flipper.put("b", card(FlipperEntryData.RECOMMEND_TYPE, 2));
        DatabaseReference node = FirebaseDatabase.getInstance().getReference("/" + RemoteFlipperData.SUBPATH + "/" + RemoteConfig.getInstance().getFlipperName());
        node.setValue(flipper);
        // The recommendations, the running loader and the cached recommendations file are all
        // cleared so that this test's own load requests them from the backend.
        Cache.putRecommendationClipSlides(null);
        RecommendationHelper.getInstance().mRecommendationLoader = null;
        new File(FileSystemController.getCacheDir(), RecommendationHelper.RECOMMEND_CLIPS_FILE_NAME).delete();

        Catalog catalog = TestBackend.catalog();
        TestBackend.sync();
        // Waits up to 10 seconds for the sync to store booking slides.
        for (int i = 0; i < 100 && Cache.getBookingSlides(false).isEmpty(); i++) Thread.sleep(100);
        List<BookingSlide> slides = Cache.getBookingSlides(true);
        assertFalse(slides.isEmpty());

        ProgramActivity activity = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        // Robolectric's main looper is paused, so it must be idled for the database values and the
        // adapter updates to arrive.
        shadowOf(Looper.getMainLooper()).idle();
        final FlipperAdapter adapter = cards(activity);
        RecommendationHelper.getInstance().checkAndSetRommendationSlides(); // they arrive after the slide card is shown
        // Waits until the last card is a recommendation, which shows the recommendations were
        // merged in after the slot card.
        TestBackend.waitFor(10, () -> adapter.getItemCount() > 0 && adapter.isRecommendation(adapter.getItemCount() - 1));
        List<RecommendationClipSlide> recommendations = Cache.getRecommendationClipSlides();
        assertTrue(String.join("\n", Backend.requests()).contains("/plPublic/esclips?"));
        assertTrue(recommendations.size() > 2);
        // Card a shows slide 0 and card b shows recommendation 2, giving two cards in that order.
        assertEquals(2, adapter.getItemCount());
        assertEquals(slides.get(0).getSlotId(), adapter.getSlotId(0));
        assertFalse(adapter.isRecommendation(0));
        assertTrue(adapter.isRecommendation(1));
        assertEquals(recommendations.get(2).getClipId(), adapter.getClipId(1));
        RecyclerView cards = activity.findViewById(R.id.my_recycler_view);
        // The first card as bound must show the catalog description of its slot.
        TextView description = cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.descriptionText);
        assertEquals(catalog.getSlot(slides.get(0).getSlotId()).getDescription(), description.getText().toString());

        final List<Integer> inserted = new ArrayList<>();
        // Records insert positions to show that adding card c inserts one card at its own place.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart);
            }
        });
        flipper.put("c", card(FlipperEntryData.FLIPPER_SLOT_TYPE, 2));
        node.setValue(flipper);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(slides.get(2).getSlotId(), adapter.getSlotId(2));
        assertEquals("the position of the new card", Arrays.asList(2), inserted);
    }

    @Test
    public void everyOpenProgramScreenFollowsAHiddenCardThatChanges() throws Exception {
        Map<String, Object> flipper = new HashMap<>();
        flipper.put("a", card(FlipperEntryData.FLIPPER_SLOT_TYPE, 0));
        flipper.put("b", card(FlipperEntryData.FLIPPER_SLOT_TYPE, 0)); // the same slot: hidden
        DatabaseReference node = FirebaseDatabase.getInstance().getReference("/" + RemoteFlipperData.SUBPATH + "/" + RemoteConfig.getInstance().getFlipperName());
        node.setValue(flipper);
        TestBackend.catalog();
        TestBackend.sync();
        for (int i = 0; i < 100 && Cache.getBookingSlides(false).size() < 2; i++) Thread.sleep(100);
        FlipperAdapter first = cards(Robolectric.buildActivity(ProgramActivity.class).setup().get());
        FlipperAdapter second = cards(Robolectric.buildActivity(ProgramActivity.class).setup().get());
        shadowOf(Looper.getMainLooper()).idle();
        // Two slot cards with the same posIn 0 give a single visible card.
        assertEquals(1, second.getItemCount());

        flipper.put("b", card(FlipperEntryData.FLIPPER_SLOT_TYPE, 99)); // no such slide: not visible
        node.setValue(flipper);
        shadowOf(Looper.getMainLooper()).idle();
        flipper.put("b", card(FlipperEntryData.FLIPPER_SLOT_TYPE, 1));
        node.setValue(flipper);
        shadowOf(Looper.getMainLooper()).idle();
        // Both adapters were created before the changes and still follow the node. Card b moves
        // from posIn 0 to 99 and stays hidden, then to 1, where it becomes a second card.
        assertEquals(2, first.getItemCount());
        assertEquals(2, second.getItemCount());
    }

    @Test
    public void aCardThatBecomesVisibleStaysBehindTheCardsBeforeIt() throws Exception {
        Map<String, Object> flipper = new HashMap<>();
        flipper.put("a", card(FlipperEntryData.FLIPPER_SLOT_TYPE, 0));
        flipper.put("b", card(FlipperEntryData.FLIPPER_SLOT_TYPE, 0)); // the same slot: hidden
        flipper.put("c", card(FlipperEntryData.FLIPPER_SLOT_TYPE, 99)); // no such slide: not visible
        DatabaseReference node = FirebaseDatabase.getInstance().getReference("/" + RemoteFlipperData.SUBPATH + "/" + RemoteConfig.getInstance().getFlipperName());
        node.setValue(flipper);
        TestBackend.catalog();
        TestBackend.sync();
        for (int i = 0; i < 100 && Cache.getBookingSlides(false).size() < 2; i++) Thread.sleep(100);
        List<BookingSlide> slides = Cache.getBookingSlides(true);
        FlipperAdapter adapter = cards(Robolectric.buildActivity(ProgramActivity.class).setup().get());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, adapter.getItemCount());

        // Moving c to slide 1 makes it visible, and it lands after a at position 1.
        flipper.put("c", card(FlipperEntryData.FLIPPER_SLOT_TYPE, 1));
        node.setValue(flipper);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, adapter.getItemCount());
        assertEquals(slides.get(0).getSlotId(), adapter.getSlotId(0));
        assertEquals(slides.get(1).getSlotId(), adapter.getSlotId(1));
    }

    /**
     * Counts the recommendation requests recorded by the backend.
     */
    private static int recommendationRequests() {
        int n = 0;
        for (String r : Backend.requests()) if (r.contains("/plPublic/esclips?")) n++;
        return n;
    }

    /** Calls checkAndSetRommendationSlides and waits (up to 10 s) until no load is running. */
    private static void checkRecommendations() throws InterruptedException {
        RecommendationHelper.getInstance().checkAndSetRommendationSlides();
        // The loop ends once mRecommendationLoader is null again, which is taken as the load
        // having finished. Idling the main looper each round lets that happen.
        for (int i = 0; i < 100 && RecommendationHelper.getInstance().mRecommendationLoader != null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    @Test
    public void recommendationsAreLoadedAgainOnlyWhenTheirFileIsOlderThanTwoHours() throws Exception {
        RecommendationHelper.getInstance().mRecommendationLoader = null;
        File file = new File(FileSystemController.getCacheDir(), RecommendationHelper.RECOMMEND_CLIPS_FILE_NAME);
        file.delete();
        TestBackend.sync();
        checkRecommendations();
        // The first check loads once. A second check right after finds the file fresh and sends no
        // request.
        assertEquals(1, recommendationRequests());
        checkRecommendations();
        assertEquals(1, recommendationRequests());

        // Dating the file one minute past FILE_RELOAD_THRESHOLD makes the next check load again,
        // and the rewritten file then has a current time.
        file.setLastModified(System.currentTimeMillis() - RecommendationHelper.FILE_RELOAD_THRESHOLD - 60000L);
        checkRecommendations();
        assertEquals(2, recommendationRequests());
        assertTrue(System.currentTimeMillis() - file.lastModified() < 60000L);
    }

    @Test
    public void aSlideWithoutAnImageIsStoredWithTheOthers() throws Exception {
        TestBackend.readyToSync();
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<flipper>\n"
                + "<slide><type>slot</type><id>998</id><title>Image</title><description>d</description><img_url>https://media.example/a.jpg</img_url></slide>\n"
                + "<slide><type>slot</type><id>999</id><title>No image</title><description>d</description></slide>\n</flipper>\n";
        // Parsing the two-slide XML and then calling Cache.updateAll stores the slides. Slide 999
        // has no img_url and must still be stored after 998.
        new FlipperDataParser().parseFlipperData(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        Cache.updateAll();
        List<String> stored = new ArrayList<>();
        for (BookingSlide slide : BookingSlide.readSlides(Cache.db)) stored.add(slide.getSlotId());
        assertEquals(Arrays.asList("998", "999"), stored);
    }

    @Test
    public void aSlideStaysKnownAfterARecommendationOfItsSlotWasShown() throws Exception {
        Cache.putRecommendationClipSlides(null);
        RecommendationHelper.getInstance().mRecommendationLoader = null;
        new File(FileSystemController.getCacheDir(), RecommendationHelper.RECOMMEND_CLIPS_FILE_NAME).delete();
        TestBackend.catalog();
        TestBackend.sync();
        for (int i = 0; i < 100 && Cache.getBookingSlides(false).isEmpty(); i++) Thread.sleep(100);
        checkRecommendations();
        // The slot of the first recommendation must resolve to a slide both before and after
        // getSlides(false) reads the slides again.
        String slotId = Cache.getRecommendationClipSlides().get(0).getSlotId();
        assertNotNull(Cache.getSlide(slotId));
        Cache.getSlides(false);
        assertNotNull(Cache.getSlide(slotId));
    }
}
