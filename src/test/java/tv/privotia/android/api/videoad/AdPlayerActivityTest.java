/*
 * Plays a pre-roll in AdPlayerActivity and checks the skip button, click-through and tracking. The
 * preroll helper asks VideoAdManager for the pre-roll of a synced slot's first clip and waits for
 * the callback. The test then registers a 20 s duration for that uri with the shadow metadata
 * retriever, launches the activity on it and moves the main looper forward by hand.
 */
package tv.privotia.android.api.videoad;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import backend.Backend;
import tv.privotia.android.TestBackend;
import tv.privotia.android.api.ads.VideoAdManager;
import tv.privotia.android.api.player.VideoPlayerUrl;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.util.LiveTracker;

@RunWith(RobolectricTestRunner.class)
public class AdPlayerActivityTest {


    /** The pre-roll VideoAdManager picks for the slot's first clip, as the player asks for it. */
    static Uri preroll(String slotId) throws Exception {
        Clip clip = Cache.getSlot(slotId).getClips().get(0);
        final List<Uri> ads = new ArrayList<Uri>();
        VideoAdManager.getInstance().getPreRollForClip(new VideoAdManager.VideoAdManagerCallback() {
            public void onPrerollsSelected(List<Uri> videos) {
                ads.addAll(videos);
            }

            public void onNoPrerollFound() {
            }

            public void onStartMidrollBlock(List<Uri> midrollBlock) {
            }

            public void onNoMidrollFound() {
            }

            public void onMidrollBlockReady(int durationSec) {
            }
        }, new VideoPlayerUrl(clip.getClipId(), slotId, "SLOT"), RuntimeEnvironment.getApplication(), false);
        // onNoPrerollFound leaves the list empty, so only a selected pre-roll ends this wait
        // before ads.get(0) is read.
        TestBackend.waitFor(30, () -> !ads.isEmpty());
        return ads.get(0);
    }

    @Test
    public void adPlaysWithSkipButtonClickThroughAndTracking() throws Exception {
        TestBackend.sync("101");
        Uri ad = preroll("101");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ad.toString(), new HashMap<String, String>()),
                METADATA_KEY_DURATION, "20000");
        final AdPlayerActivity activity = Robolectric.buildActivity(AdPlayerActivity.class,
                new Intent(AdPlayerActivity.ACTION_VIEW, ad, RuntimeEnvironment.getApplication(), AdPlayerActivity.class)).setup().get();
        // Waits until the player is in state 3 and an impression ping has arrived.
        TestBackend.waitFor(30, () -> activity.player != null && activity.player.getPlaybackState() == 3
                && Backend.pings().toString().contains("/impression"));
        assertTrue(Backend.requests().toString().contains("/media/ads/"));
        // The skip button starts hidden and shows once 6 s of main-looper time have passed.
        assertEquals(View.GONE, activity.skipButton.getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.VISIBLE, activity.skipButton.getVisibility());
        // Clicking the player view starts an activity for the ad's click-through url and fires a
        // click ping.
        activity.simpleExoPlayerView.performClick();
        Intent clickThrough = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(clickThrough.getDataString().startsWith("https://www.videoportal.example/ads/"));
        TestBackend.waitFor(30, () -> Backend.pings().toString().contains("/click"));

        // Skipping finishes the activity with RESULT_OK.
        activity.skipButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        shadowOf(LiveTracker.sHandler.getLooper()).idle(); // the pings queued so far are sent
        String pings = Backend.pings().toString();
        // About 6 s of a 20 s ad have played, so the first quartile at 5 s has fired, but not the
        // third quartile at 15 s or complete.
        assertTrue(pings, pings.contains("/firstQuartile") && !pings.contains("/thirdQuartile") && !pings.contains("/complete"));
    }
}
