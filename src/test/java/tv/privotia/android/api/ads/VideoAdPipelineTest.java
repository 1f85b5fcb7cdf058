/*
 * Runs the pre-roll pipeline against the stub backend: most tests call bookedClip to sync slot
 * 101, then drive AdController selection, the ad-server ordering call, VAST loading through
 * OpenVastClipAdLoader and VideoAdManager, and TrackingHelper pings. Results are read from
 * Backend.requests() for outgoing ad calls and from Backend.pings() for fired tracking. Both are
 * polled in short sleep loops because several steps finish on other threads. Cache,
 * PreferenceManager and the VideoAdManager singleton hold state shared across calls, so the tests
 * change cached Ad entries only after the sync and read them back through the same Cache lookups.
 */
package tv.privotia.android.api.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import tv.privotia.android.TestBackend;
import tv.privotia.android.api.player.VideoPlayerUrl;
import tv.privotia.android.controller.AdController;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.controller.StateController.AdType;
import tv.privotia.android.core.videoad.TrackingHelper;
import tv.privotia.android.playlist.data.Ad;
import tv.privotia.android.playlist.data.AdHolder;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.playlist.data.OfflineAd;
import tv.privotia.android.smartclip.ClipAd;
import tv.privotia.android.smartclip.OpenVastClipAdLoader;
import tv.privotia.android.smartclip.PrivotiaAdManagerCall;
import tv.privotia.android.smartclip.VastClipAd;
import tv.privotia.android.smartclip.VastClipParser;
import tv.privotia.android.util.LiveTracker;
import tv.privotia.android.util.PreferenceManager;

/** J26: pre-rolls from the playlist's OpenVast campaigns, ordered by the ad server, VAST wrappers followed, tracking fired. */
@RunWith(RobolectricTestRunner.class)
public class VideoAdPipelineTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Books slot 101 on Wi-Fi and syncs (TestBackend.sync syncs twice, so the slot is offered the playlist's campaigns). */
    private Clip bookedClip() throws Exception {
        // LiveTracker.sHandlerThread is a static field and outlives a single test, so it is nulled
        // here before each sync.
        LiveTracker.sHandlerThread = null;
        TestBackend.sync("101");
        return Cache.getSlot("101").getClips().get(0);
    }

    /**
     * Asks VideoAdManager for the clip's pre-roll and blocks until the callback reports a
     * selection or reports that none was found. It polls at most 200 times, idling the main looper
     * and sleeping 100 ms each time, so about 20 seconds, and then fails through assertTrue. It
     * returns an empty list when no pre-roll was found.
     */
    private List<Uri> preroll(Clip clip) throws Exception {
        final List<Uri> selected = new ArrayList<>();
        // A one-element array lets the anonymous callback set a flag that the enclosing method
        // reads, because captured locals must be effectively final.
        final boolean[] done = new boolean[1];
        VideoAdManager.getInstance().getPreRollForClip(new VideoAdManager.VideoAdManagerCallback() {
            public void onPrerollsSelected(List<Uri> videos) { selected.addAll(videos); done[0] = true; }
            public void onNoPrerollFound() { done[0] = true; }
            public void onStartMidrollBlock(List<Uri> midrollBlock) {}
            public void onNoMidrollFound() {}
            public void onMidrollBlockReady(int durationSec) {}
        }, new VideoPlayerUrl(clip.getClipId(), clip.getSlotId(), "program"), context, false);
        for (int i = 0; i < 200 && !done[0]; i++) {
            // Robolectric runs callbacks posted to the main looper only when it is idled, so
            // without this the callback that sets done may never run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(done[0]);
        return selected;
    }

    @Test
    public void prerollIsTheServersFirstCampaignReachedThroughTheVastWrapperAndItsTrackingIsFired() throws Exception {
        Clip clip = bookedClip();
        // The offline OpenVast prefetch below is run with the download controller marked as not
        // stopped.
        DownloadController.getDownloadController().downloadStopped = false;
        AdController.checkAndProcessOfflineOpenVastAds();
        List<OfflineAd> offline = Cache.getAllOfflineAds();
        // The prefetch stores exactly OFFLINE_AD_PREFETCH_COUNT offline ads, and its first is
        // 7002, unlike the server order checked next.
        assertEquals(AdController.OFFLINE_AD_PREFETCH_COUNT, offline.size());
        assertEquals(7002, offline.get(0).getCampaignId());
        // Builds the ad-server ordering call from the slot's selectable pre-roll ads for types 2
        // and 14, then runs it on this thread so the result can be read at once.
        PrivotiaAdManagerCall.AdMangerCaller adsOrder = new PrivotiaAdManagerCall.AdMangerCaller(
                AdController.selectAd(clip.getSlot().getPossibleAdvList(), new int[]{2, 14}, AdType.PREROLL_CLIP), true);
        adsOrder.run();
        assertEquals(7001, adsOrder.getResult().get(0).getCacampaignId());
        assertEquals(7002, adsOrder.getResult().get(1).getCacampaignId());

        List<Uri> prerolls = preroll(clip);
        // Only one pre-roll is chosen, and it is the campaign the server ordered first, 7001, not
        // the first offline ad.
        assertEquals(1, prerolls.size());
        VideoPlayerUrl url = new VideoPlayerUrl(prerolls.get(0));
        // The ClipAd is looked up by the ad id carried in the pre-roll's player url.
        ClipAd ad = VideoAdManager.getInstance().getClipAd(url.getClipAdId());
        assertEquals(7001, ad.getAd().getCacampaignId());
        assertEquals("http://img.cdn.example/media/ads/7001.mp4", ad.getImageUrl());
        // Both the wrapper document and the inline document for campaign cmp-juice appear in the
        // request log, which shows that the wrapper was followed.
        String requests = String.join("\n", Backend.requests());
        assertTrue(requests.contains("/vast/wrapper?campaign=cmp-juice&"));
        assertTrue(requests.contains("/vast/inline?campaign=cmp-juice&"));

        Activity player = Robolectric.buildActivity(Activity.class).get();
        TrackingHelper tracking = new TrackingHelper(url, player);
        // Playback starts at 0 of 10000 ms and jumps straight to 100 percent. The expected pings
        // include the wrapper's impression as well as the inline impression, start, midpoint and
        // complete.
        tracking.handleStart(0, 10000);
        tracking.handlePercentChanged(100, 10000);
        String[] fired = {"/vt/7001/wrapper-impression", "/vt/7001/impression", "/vt/7001/start", "/vt/7001/midpoint", "/vt/7001/complete"};
        // Pings arrive asynchronously, so the loop waits up to 100 × 100 ms for all five.
        for (int i = 0; i < 100 && !Backend.pings().containsAll(Arrays.asList(fired)); i++) Thread.sleep(100);
        assertTrue(Backend.pings().toString(), Backend.pings().containsAll(Arrays.asList(fired)));
    }

    @Test
    public void adFreeTimeslotAndCappingLeaveCampaignsOut() throws Exception {
        Clip clip = bookedClip();
        Ad juice = Cache.getAd("a/7001.vast");
        Ad bike = Cache.getAd("a/7002.vast");
        int[] types = {2, 14};
        // Before any cap applies, both campaigns 7001 and 7002 can be selected.
        assertEquals(2, AdController.selectAd(clip.getSlot().getPossibleAdvList(), types, AdType.PREROLL_CLIP).size());

        // An ad-free time one hour ahead empties the selection and yields no next ad. The
        // assertion after that shows the ordering endpoint is not even called.
        PreferenceManager.putLong("DM_AD_FREE_UNTIL", System.currentTimeMillis() + 3600000L);
        assertTrue(AdController.selectAd(clip.getSlot().getPossibleAdvList(), types, AdType.PREROLL_CLIP).isEmpty());
        assertNull(AdController.selectAndGetNextAdForClip(clip, AdType.PREROLL_CLIP, context, -1, new ArrayList<String>()));
        assertFalse(String.join("\n", Backend.requests()).contains("/adPublic/adsorder"));
        PreferenceManager.putLong("DM_AD_FREE_UNTIL", System.currentTimeMillis() - 1);
        assertEquals(2, AdController.selectAd(clip.getSlot().getPossibleAdvList(), types, AdType.PREROLL_CLIP).size());
        assertEquals(0L, PreferenceManager.getLong("DM_AD_FREE_UNTIL", -1L));

        // Juice needs 600 s between showings but was shown 60 s ago, and bike may be shown once a
        // day and already was, so both are left out.
        juice.getEntry().setMinfreqsec(600);
        juice.setLastShownTime(System.currentTimeMillis() - 60000L);
        bike.getEntry().setMaxperday(1);
        bike.setLastShownTime(System.currentTimeMillis());
        bike.incShownThisDayCount();
        assertTrue(AdController.selectAd(clip.getSlot().getPossibleAdvList(), types, AdType.PREROLL_CLIP).isEmpty());
        // 601 s is past the 600 s minimum, so juice returns while bike stays capped for the day.
        juice.setLastShownTime(System.currentTimeMillis() - 601000L);
        List<Ad> left = AdController.selectAd(clip.getSlot().getPossibleAdvList(), types, AdType.PREROLL_CLIP);
        assertEquals(1, left.size());
        assertEquals(7001, left.get(0).getCacampaignId());
    }

    @Test
    public void failingVastRequestsGiveNoAdAndTheNextCampaignIsTried() throws Exception {
        Clip clip = bookedClip();
        Ad juice = Cache.getAd("a/7001.vast");
        // An ad id the stub server does not know makes the VAST wrapper request fail for the first
        // campaign in the list.
        juice.getEntry().setAdId("cmp-unknown");
        ArrayList<Ad> ordered = new ArrayList<>(Arrays.asList(juice, Cache.getAd("a/7002.vast")));
        // getNextAdFromAdList walks the ordered list, so after 7001 fails it returns a holder for
        // 7002.
        AdHolder holder = AdController.getNextAdFromAdList(clip, ordered, context, AdType.PREROLL_CLIP, 0, -1, new ArrayList<String>());
        assertNotNull(holder);
        assertEquals(7002, holder.getClipAd().getAd().getCacampaignId());
        assertTrue(String.join("\n", Backend.requests()).contains("/vast/wrapper?campaign=cmp-unknown&"));
        // The failed wrapper request shows up as an "/at/re/" ping; the loop waits up to 50 × 100
        // ms.
        for (int i = 0; i < 50 && !String.join("\n", Backend.pings()).contains("/at/re/"); i++) Thread.sleep(100);
        assertTrue(String.join("\n", Backend.pings()).contains("/at/re/"));

        juice.getEntry().setAdId("cmp-juice");
        // With the campaign id restored, the meta url now points at a path the stub does not
        // serve, so the loader returns null and an "/at/rt/" ping follows.
        juice.getEntry().setMetaUrl("https://ad.streamhub.example/vast/missing?campaign={campaignid}");
        assertNull(new OpenVastClipAdLoader(juice).loadNextAd(context, clip, AdType.PREROLL_CLIP));
        for (int i = 0; i < 50 && !String.join("\n", Backend.pings()).contains("/at/rt/"); i++) Thread.sleep(100);
        assertTrue(String.join("\n", Backend.pings()).contains("/at/rt/"));
    }

    @Test
    public void anAdUrlWithASpaceStillGivesTheAd() throws Exception {
        Clip clip = bookedClip();
        Ad juice = Cache.getAd("a/7001.vast");
        juice.getEntry().setAdId("cmp-juice");
        juice.getEntry().setMetaUrl(juice.getEntry().getMetaUrl() + "&site=fresh juice"); // the request encodes the space
        assertNotNull(new OpenVastClipAdLoader(juice).loadNextAd(context, clip, AdType.PREROLL_CLIP));
    }

    @Test
    public void aNegativeMidrollBlockSizeGivesAPresenterOnlyBlock() throws Exception {
        Clip clip = bookedClip();
        // the caller lets a negative block size through: no midroll is selected, only the presenter slot
        clip.getSlot().setMidrollBlockSize(-1);
        // A first-midroll time of 0 s makes the block due at once.
        clip.getSlot().setFirstMidrollSec(0);
        final List<List<Uri>> blocks = new ArrayList<>();
        VideoAdManager.getInstance().getFirstMidrollsForClip(new VideoAdManager.VideoAdManagerCallback() {
            public void onPrerollsSelected(List<Uri> videos) {}
            public void onNoPrerollFound() {}
            public void onStartMidrollBlock(List<Uri> midrollBlock) { blocks.add(midrollBlock); }
            public void onNoMidrollFound() { blocks.add(new ArrayList<Uri>()); }
            public void onMidrollBlockReady(int durationSec) {}
        }, new VideoPlayerUrl(clip.getClipId(), clip.getSlotId(), "program"), context, false, true);
        // onNoMidrollFound adds an empty list, so either callback ends the wait.
        TestBackend.waitFor(30, () -> !blocks.isEmpty());
        // Either no ad or a single entry is accepted, never a block built from the negative size.
        assertTrue(blocks.get(0).size() <= 1);
    }

    @Test
    public void aClickThatOpensADeepLinkIsTrackedOnce() throws Exception {
        Clip clip = bookedClip();
        VideoPlayerUrl url = new VideoPlayerUrl(preroll(clip).get(0));
        ((VastClipAd) VideoAdManager.getInstance().getClipAd(url.getClipAdId())).targetUrl = "mediaapp://www.mediaapp.example/openshow/101";
        Activity player = Robolectric.buildActivity(Activity.class).setup().get();
        // The click returns null while starting an activity for result with the deep link.
        assertNull(new TrackingHelper(url, player).handleOnClick(player));
        assertNotNull(shadowOf(player).getNextStartedActivityForResult());
        TestBackend.waitFor(10, () -> clicks() > 0);
        // After the first click ping, LiveTracker's handler looper is drained and 500 ms pass, so
        // a duplicate ping would have arrived before the count is checked.
        shadowOf(LiveTracker.sHandler.getLooper()).idle();
        Thread.sleep(500);
        assertEquals(1, clicks());
    }

    /**
     * Counts the click pings, those starting with "/at/c/".
     */
    private static int clicks() {
        int n = 0;
        for (String ping : Backend.pings()) if (ping.startsWith("/at/c/")) n++;
        return n;
    }

    @Test
    public void theDailyCapStartsAfreshOnANewDay() throws Exception {
        Clip clip = bookedClip();
        Ad juice = Cache.getAd("a/7001.vast");
        juice.getEntry().setMaxperday(2);
        juice.lastShownTime = System.currentTimeMillis() - 48 * 3600000L; // shown twice two days ago
        juice.shownThisDayCount = 2;
        // Two days have passed since the last showing, so the per-day count of 2 no longer blocks
        // juice. A pre-roll is found and juice is again selectable.
        assertEquals(1, preroll(clip).size());
        assertTrue(AdController.selectAd(clip.getSlot().getPossibleAdvList(), new int[]{2, 14}, AdType.PREROLL_CLIP).contains(juice));
    }

    @Test
    public void theMediaFileWithinTheWidthCapIsChosenEvenWhenALargerOneIsListedFirst() throws Exception {
        // Inline VAST with two progressive mp4 files, the 1280x720 one listed before the 640x360
        // one.
        String vast = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"2.0\"><Ad id=\"7001\"><InLine>"
                + "<AdSystem>backend</AdSystem><AdTitle>Fresh juice spot</AdTitle><Creatives><Creative><Linear><MediaFiles>"
                + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"1280\" height=\"720\" bitrate=\"2500\">http://img.cdn.example/media/ads/7001_hd.mp4</MediaFile>"
                + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\" bitrate=\"800\">http://img.cdn.example/media/ads/7001.mp4</MediaFile>"
                + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
        // With the manual video quality preference set to ECONOMY, the parser picks the 640-wide
        // file instead of the first one listed.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putString("videoQualityPrefManu", "ECONOMY").commit();
        ClipAd ad = new VastClipParser().processXML(new ByteArrayInputStream(vast.getBytes("UTF-8")), null, false);
        assertEquals("http://img.cdn.example/media/ads/7001.mp4", ad.getImageUrl());
    }
}
