/*
 * Opens the Appboy feed activity and then calls the card-click listener held by the feed manager
 * directly. A known deep link must start the slot screen for a result, with the slot and clip ids
 * taken from the URL, while an unknown link starts nothing and returns false. Destroying the
 * activity must clear that listener again.
 */
package tv.privotia.android.extra.appboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.appboy.models.cards.Card;
import com.appboy.ui.feed.AppboyFeedManager;
import com.appboy.ui.feed.listeners.IFeedClickActionListener;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import tv.privotia.android.gui.slot.SlotActivity;

@RunWith(RobolectricTestRunner.class)
public class FeedFragmentActivityTest {

    /** The listener the feed's card views call, as the Appboy stand-in holds it. */
    private static IFeedClickActionListener cardListener() throws Exception {
        // Reads the private field by reflection on the shared manager instance.
        Field field = AppboyFeedManager.class.getDeclaredField("feedCardClickActionListener");
        field.setAccessible(true);
        return (IFeedClickActionListener) field.get(AppboyFeedManager.getInstance());
    }

    private static Card card(final String url) {
        // Only getUrl is overridden; the listener receives this card together with a null third
        // argument.
        return new Card() {
            @Override
            public String getUrl() {
                return url;
            }
        };
    }

    @Test
    public void feedOpensAndCardsRouteThroughTheDeepLinkManager() throws Exception {
        ActivityController<FeedFragmentActivity> controller = Robolectric.buildActivity(FeedFragmentActivity.class).setup();
        FeedFragmentActivity feed = controller.get();
        assertTrue(feed.getSupportActionBar().isShowing());

        // The path openshow/101/clip-1011 must give slot 101 and clip 1011, with the "clip-"
        // prefix dropped; true means the click was handled.
        assertTrue(cardListener().onFeedCardClicked(feed, card("mediaapp://open/openshow/101/clip-1011"), null));
        ShadowActivity.IntentForResult slot = shadowOf(feed).getNextStartedActivityForResult();
        assertEquals(1001, slot.requestCode);
        assertEquals(SlotActivity.class.getName(), slot.intent.getComponent().getClassName());
        assertEquals("101", slot.intent.getStringExtra("mSlotId"));
        assertEquals("1011", slot.intent.getStringExtra("mClipId"));
        // The start for a result is also queued as a plain started activity, so it is removed
        // here; the later assertNull then sees only starts caused by the unknown link.
        shadowOf(feed).getNextStartedActivity();

        assertFalse(cardListener().onFeedCardClicked(feed, card("mediaapp://open/unknown"), null));
        assertNull(shadowOf(feed).getNextStartedActivity());
        controller.pause().stop().destroy();
        // After destroy the manager must no longer hold a listener that points to this activity.
        assertNull(cardListener());
    }
}
