/*
 * Tests the display-ad code under Robolectric against the backend. It checks the banner chosen for
 * a slot page and the zip ads downloaded during a sync, read as an L-banner and a sponsorship,
 * also under a Turkish default locale. It checks the impression of a branded channel that names no
 * tracking URLs, and the unpacking of a zip with nested folders. The zip tests share
 * loadTheZipAds, which syncs slot 101 and then polls until both zip entries reach download state
 * 2. After each test, any catalog load that the test started is allowed to finish.
 */
package tv.privotia.android.api.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import tv.privotia.android.R;
import tv.privotia.android.TestBackend;
import tv.privotia.android.api.ads.lbanner.LBannerAd;
import tv.privotia.android.api.ads.sponsorship.SponsorShip;
import tv.privotia.android.api.ads.sponsorship.SponsorShipAdManager;
import tv.privotia.android.api.ads.sponsorship.SponsorshipManger;
import tv.privotia.android.api.links.DeepLinkManager;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.controller.FileSystemController;
import tv.privotia.android.gui.slot.ClipsFragment;
import tv.privotia.android.gui.slot.SlotActivity;
import tv.privotia.android.playlist.PrepareWorkerNoThread;
import tv.privotia.android.playlist.data.Ad;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Slot;
import tv.privotia.android.util.LiveTracker;
import tv.privotia.android.util.file.UnzipHelper;

/** J27: the slot page asks the ad SDK stand-in for the playlist's display ad; its failure leaves no ad card in the clip list. */
@RunWith(RobolectricTestRunner.class)
public class DisplayAdTest {

    /**
     * JUnit runs this after every test, failed ones included, so the next test never meets a
     * catalog load still in progress.
     */
    @After
    public void finishCatalogLoad() throws InterruptedException {
        TestBackend.finishCatalogLoad();
    }

    @Test
    public void slotPageSelectsItsBannerAndShowsNoAdCardWhenTheAdSdkServesNone() throws Exception {
        TestBackend.catalog();
        TestBackend.sync("101");
        // The slot page's banner for slot 101 must carry format 4711 and page id slotlist.
        SmartAdBanner banner = SmartAdAdManger.getInstance().getBanner("101", DisplayAdManager.Page.Slot);
        assertNotNull(banner);
        assertEquals(4711, banner.getFormatId());
        assertEquals("slotlist", banner.getPageId());
        // getInstance must return the SmartAd implementation.
        assertTrue(DisplayAdManager.getInstance() instanceof SmartAdDisplayAdManager);

        // Opens the slot page through the deep-link intent for slot 101.
        Intent intent = DeepLinkManager.buildOpenSlotIntent(RuntimeEnvironment.getApplication(), "101");
        SlotActivity slotPage = Robolectric.buildActivity(SlotActivity.class, intent).setup().get();
        // Advances the main looper 2 s so the page can ask for its ad and receive the answer.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        ClipsFragment clips = null;
        // If several ClipsFragments were attached, the last one found is the one checked.
        for (Fragment f : slotPage.getSupportFragmentManager().getFragments()) {
            if (f instanceof ClipsFragment) clips = (ClipsFragment) f;
        }
        assertNotNull(clips);
        // The clip list's fragment is the ad manager's current callback, yet it holds no MMA ad.
        assertTrue(DisplayAdManager.getInstance().isCurrentCallback(clips));
        assertNull(DisplayAdManager.getInstance().getAdForFragment(clips, DisplayAdManager.Type.MMA));
        RecyclerView list = clips.getView().findViewById(R.id.my_recycler_view);
        // A list with rows makes the row check below meaningful.
        assertTrue(list.getAdapter().getItemCount() > 0);
        // No row may have view type 3.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) assertTrue(list.getAdapter().getItemViewType(i) != 3);
    }

    /**
     * True once both zip entries have download state 2.
     */
    private static boolean zipsLoaded() {
        return Cache.getEntry("a/7004.zip").getDownloadState() == 2 && Cache.getEntry("a/7005.zip").getDownloadState() == 2;
    }

    /** Syncs slot 101 and downloads its campaigns' zip ads (the L-banner 7004 and the sponsorship 7005). */
    private static void loadTheZipAds() throws Exception {
        TestBackend.sync("101");
        // Runs the worker with true where TestBackend.sync passes false, then polls up to 100
        // times 100 ms for both zips. Downloads are stopped afterwards so none runs into the next
        // test. A timeout here fails nothing by itself; only the later assertions show it.
        new PrepareWorkerNoThread().run(true);
        for (int i = 0; i < 100 && !zipsLoaded(); i++) Thread.sleep(100);
        DownloadController.getDownloadController().stopDownload();
    }

    @Test
    public void downloadedZipAdsAreUnpackedAndRead() throws Exception {
        loadTheZipAds();
        Slot slot = Cache.getSlot("101");
        // The L-banner for the first clip of slot 101 must come from campaign 7004, with these
        // address and timing values.
        LBannerAd overlay = DisplayAdManager.getInstance().getLBannerForSlot(slot, slot.getClips().get(0).getClipId(), null);
        assertNotNull(overlay);
        assertEquals(7004, overlay.mAd.getCacampaignId());
        assertEquals("https://www.videoportal.example/ads/7004/lbanner.html", overlay.url);
        assertEquals(5, overlay.displayAfterSec);
        assertEquals(10, overlay.displaySec);

        SponsorShip sponsorShip = SponsorshipManger.getInstance().getAppSponsorShip();
        assertNotNull(sponsorShip);
        // prepareAd must validate the sponsorship with state Success.
        assertEquals(SponsorShip.ValidateState.Success, sponsorShip.prepareAd().mState);
        assertEquals(5, sponsorShip.getAutoSkipSec());
        assertEquals("https://www.videoportal.example/ads/7005", sponsorShip.getLandingPages()[0].url);
        assertTrue(new File(sponsorShip.getBannerUrl(true).substring("file://".length())).isFile());
    }

    @Test
    public void theSponsorshipZipIsReadUnderATurkishLocale() throws Exception {
        loadTheZipAds();
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals(SponsorShip.ValidateState.Success, SponsorshipManger.getInstance().getAppSponsorShip().prepareAd().mState);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aBrandedChannelImpressionIsTrackedWithoutTrackingUrls() throws Exception {
        TestBackend.register();
        // Clears the tracker's static handler thread before the impression is tracked.
        LiveTracker.sHandlerThread = null;
        SponsorShip channel = new SponsorShip(new Ad(false), SponsorShipAdManager.Type.BrandedChannel, "101");
        channel.mSponsorShipInfo = new SponsorShip.SponsorShipInfo(); // an ad whose json names no track_open_urls
        HashMap<SponsorShipAdManager.Type, SponsorShipAdManager.ShowableSponsorShipInfo> ready = new HashMap<>();
        ready.put(SponsorShipAdManager.Type.BrandedChannel, new SponsorShipAdManager.ShowableSponsorShipInfo(null, channel));
        Fragment fragment = new Fragment();
        // The new fragment's entry holds the branded channel as ready to show, so getAdForFragment
        // below finds it for that type.
        SponsorShipAdManager.getInstance().mAdsForFragments.put(fragment, ready);
        SponsorShipAdManager.getInstance().getAdForFragment(fragment, Collections.singletonList(SponsorShipAdManager.Type.BrandedChannel));
        // The impression must reach the backend within 10 s as a ping whose path contains /bc/i/,
        // although the ad names no tracking URLs.
        TestBackend.waitFor(10, () -> Backend.pings().toString().contains("/bc/i/"));
    }

    @Test
    public void aZipAdWithFilesInNestedFoldersIsUnpacked() throws Exception {
        // The zip is built by hand with no folder entries, so unpacking must create img/banner
        // itself for the nested file.
        File zip = new File(FileSystemController.getRootFileName() + "a/7009.zip");
        zip.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("index.html"));
        out.write("<html></html>".getBytes("UTF-8"));
        out.putNextEntry(new ZipEntry("img/banner/logo.png"));
        out.write(new byte[] {1, 2, 3});
        out.close();
        // The target folder is named after the zip's path inside the zip cache folder, and mkdirs
        // creates it as a folder beforehand.
        File adCache = new File(FileSystemController.getZipCacheDir(), "a/7009.zip");
        adCache.mkdirs();
        // The zip is passed by its path relative to the root, where it was written above.
        assertEquals(UnzipHelper.OK, UnzipHelper.unzipResource("a/7009.zip", adCache));
        assertTrue(new File(adCache, "img/banner/logo.png").isFile());
    }
}
