/*
 * Tests PlayerActivity together with the slot page that starts it. The first test plays a preroll
 * ad, then the clip with its L-banner, then checks the saved bookmark and the jump to the next
 * clip. The second checks how the slot page answers each player result, and the third closes the
 * player through the sleep timer and through a refused metered stream. Playback time moves only as
 * play(ms) advances the main looper. clip() gives each media URL a duration through
 * ShadowMediaMetadataRetriever, so clip ends and bookmarks follow those durations.
 */
package tv.privotia.android.gui.player;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import backend.Backend;
import tv.privotia.android.TestBackend;
import tv.privotia.android.api.links.DeepLinkManager;
import tv.privotia.android.api.player.PlaybackManager;
import tv.privotia.android.api.player.VideoPlayerUrl;
import tv.privotia.android.api.util.SleepTimer;
import tv.privotia.android.api.videoad.AdPlayerActivity;
import tv.privotia.android.controller.FileSystemController;
import tv.privotia.android.gui.slot.SlotActivity;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /** A synced clip whose media the platform's metadata reader gives this duration. */
    static Clip clip(String slotId, int index, long durationMs) {
        // The URL is built the same way the player builds its remote streaming URL, because the
        // metadata shadow looks durations up by data source.
        Clip clip = Cache.getSlot(slotId).getClips().get(index);
        String url = new VideoPlayerUrl(clip.getClipId(), slotId, null).getRemoteStreamingUrl().toString();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
                METADATA_KEY_DURATION, "" + durationMs);
        return clip;
    }

    /** Stores an entry's file where the download puts it (here: the L-banner zip). */
    static void downloaded(String localUrl) throws Exception {
        // The file goes under FileSystemController's root plus the entry's local path, with
        // missing folders created first. Its bytes are read from the entry's remote URL, and an
        // earlier copy is overwritten.
        File file = new File(FileSystemController.getRootFileName() + localUrl);
        file.getParentFile().mkdirs();
        InputStream in = new URL(Cache.getEntry(localUrl).getUrl()).openStream();
        Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        in.close();
    }


    static void play(long ms) {
        // Advances the main looper's clock by ms and runs whatever falls due, which is how
        // playback and timers progress in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The slot page; PlaybackManager reads the autoplay setting of this test's app. */
    static SlotActivity slotPage(String slotId) {
        PlaybackManager.getInstance().mSharedPreferences = null;
        return Robolectric.buildActivity(SlotActivity.class,
                DeepLinkManager.buildOpenSlotIntent(RuntimeEnvironment.getApplication(), slotId)).setup().get();
    }

    /**
     * Returns the controller rather than the activity, so callers can still drive its lifecycle.
     */
    static ActivityController<PlayerActivity> playing(Intent intent) throws Exception {
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        final PlayerActivity activity = controller.get();
        TestBackend.waitFor(30, () -> activity.player != null && activity.player.getPlaybackState() == 3);
        return controller;
    }

    @Test
    public void clipTapPlaysPrerollThenClipKeepsBookmarkAndEndsIntoTheNextClip() throws Exception {
        TestBackend.sync("101");
        Clip clip = clip("101", 0, 60000);
        // The L-banner URL asserted later lies under ads/7004, matching this entry.
        downloaded("a/7004.zip");
        SlotActivity slot = slotPage("101");
        slot.onClipClicked(clip.getClipId());
        Intent play = shadowOf(slot).getNextStartedActivityForResult().intent;
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());

        // Built without playing(): before the clip plays, the player starts the ad activity and
        // waits for its result.
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, play).setup();
        final PlayerActivity activity = controller.get();
        TestBackend.waitFor(30, () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent ad = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AdPlayerActivity.class.getName(), ad.getComponent().getClassName());
        assertTrue(ad.getStringArrayExtra(AdPlayerActivity.URI_LIST_EXTRA)[0].startsWith(VideoPlayerUrl.DUMMY_URL));
        // Runs the lifecycle as if the ad screen had covered the player: pause and stop, deliver
        // RESULT_OK from the ad, then start and resume. After that the clip itself loads.
        controller.pause().stop();
        shadowOf(activity).receiveResult(ad, Activity.RESULT_OK, null);
        controller.start().resume();

        TestBackend.waitFor(30, () -> activity.player != null && activity.player.getPlaybackState() == 3);
        assertTrue(Backend.requests().contains("GET https://img.cdn.example:443/media/clips/1011.mp4"));
        assertEquals("https://www.videoportal.example/ads/7004/lbanner.html", activity.mLBanner.url);
        // Looper time adds up across calls. The banner is visible at 6 s and gone at 16 s, and the
        // pause at 30 s must leave a bookmark of 30000 ms within 600 ms.
        play(6000);
        assertEquals(View.VISIBLE, activity.mLBannerView.getVisibility());
        play(10000);
        assertEquals(View.GONE, activity.mLBannerView.getVisibility());
        play(14000);
        controller.pause();
        assertEquals(30000, clip.getLastPos(), 600);

        controller.resume();
        TestBackend.waitFor(30, () -> activity.player != null && activity.player.getPlaybackState() == 3);
        // 30 s plus 31 s passes the 60000 ms duration given in clip(), so the clip ends and the
        // player finishes with RESULT_AUTO_NEXT_CLIP.
        play(31000);
        assertTrue(activity.isFinishing());
        assertEquals(PlayerActivity.RESULT_AUTO_NEXT_CLIP, shadowOf(activity).getResultCode());

        // Feeds the player's result back to the slot page as if the player had returned. The page
        // then starts the clip at index 1 and finishes itself.
        shadowOf(slot).receiveResult(play, shadowOf(activity).getResultCode(), null);
        Intent next = shadowOf(slot).getNextStartedActivityForResult().intent;
        assertEquals(Cache.getSlot("101").getClips().get(1).getClipId(), next.getStringExtra(SlotActivity.CLIP_ID));
        assertTrue(slot.isFinishing());
    }

    /** The player's own next/previous controls give results 1 and 3; the slot page opens the next or previous clip, and after an ended clip (2) only with autoplay on. */
    @Test
    public void playerResultsDriveTheSlotPage() throws Exception {
        TestBackend.sync("101");
        Clip first = clip("101", 0, 120000), second = clip("101", 1, 120000);

        SlotActivity slot = slotPage("101");
        slot.onClipClicked(first.getClipId());
        // SKIP_PREROLL_EXTRA is added here, unlike the first test, where the ad activity had to be
        // answered before the clip played.
        Intent play = shadowOf(slot).getNextStartedActivityForResult().intent.putExtra(PlayerActivity.SKIP_PREROLL_EXTRA, true);
        PlayerActivity player = playing(play).get();
        player.mPlayerView.mNextButton.performClick();
        assertEquals(PlayerActivity.RESULT_NEXT_CLIP, shadowOf(player).getResultCode());
        shadowOf(slot).receiveResult(play, shadowOf(player).getResultCode(), null);
        assertEquals(second.getClipId(), shadowOf(slot).getNextStartedActivityForResult().intent.getStringExtra(SlotActivity.CLIP_ID));

        // A fresh slot page for each case, so each read of a started activity sees only that
        // page's start.
        slot = slotPage("101");
        slot.onClipClicked(second.getClipId());
        play = shadowOf(slot).getNextStartedActivityForResult().intent.putExtra(PlayerActivity.SKIP_PREROLL_EXTRA, true);
        player = playing(play).get();
        player.mPlayerView.mPrevButton.performClick();
        assertEquals(PlayerActivity.RESULT_PREVIOUS_CLIP, shadowOf(player).getResultCode());
        shadowOf(slot).receiveResult(play, shadowOf(player).getResultCode(), null);
        assertEquals(first.getClipId(), shadowOf(slot).getNextStartedActivityForResult().intent.getStringExtra(SlotActivity.CLIP_ID));

        // commit writes the autoskip preference synchronously, before slotPage nulls
        // PlaybackManager's preference field.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("autoskip", false).commit();
        slot = slotPage("101");
        slot.onClipClicked(first.getClipId());
        play = shadowOf(slot).getNextStartedActivityForResult().intent;
        // The result is delivered without building a player. With autoskip off, the page starts
        // nothing and stays open.
        shadowOf(slot).receiveResult(play, PlayerActivity.RESULT_AUTO_NEXT_CLIP, null);
        assertNull(shadowOf(slot).getNextStartedActivityForResult());
        assertFalse(slot.isFinishing());
    }

    /** The sleep timer closes the player without a result; on mobile data without consent the stream is refused and the player closes. */
    @Test
    public void sleepTimerAndMeteredNetworkClosePlayer() throws Exception {
        TestBackend.sync("101");
        Clip clip = clip("101", 0, 120000);
        Intent play = new Intent(PlayerActivity.ACTION_VIEW, new VideoPlayerUrl(clip.getClipId(), "101", "SLOT").getUri(),
                RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra(PlayerActivity.SKIP_PREROLL_EXTRA, true);
        // The timer is cleared and sleep_timer set to 0 before the player starts, so no earlier
        // timer is running.
        SleepTimer.getInstance().clearTimer();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("sleep_timer", 0).commit();
        PlayerActivity player = playing(play).get();
        play(2000);
        assertFalse(player.isFinishing());
        // The press starts the sleep timer. One more second of looper time then closes the player
        // with RESULT_CANCELED and leaves the timer inactive.
        player.mSleepTimerButton.performClick();
        Thread.sleep(5);
        play(1000);
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(player).getResultCode());
        assertFalse(SleepTimer.getInstance().isActive());

        // With the network off and metered connections disallowed, the player must finish without
        // requesting clip media.
        TestBackend.network(false);
        PlaybackManager.getInstance().setAllowMeteredConnection(false);
        // The request count before the player starts marks where its requests begin, so only the
        // sublist after it is searched for /media/clips/.
        int served = Backend.requests().size();
        final PlayerActivity refused = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        TestBackend.waitFor(30, () -> refused.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
        assertFalse(Backend.requests().subList(served, Backend.requests().size()).toString().contains("/media/clips/"));
    }
}
