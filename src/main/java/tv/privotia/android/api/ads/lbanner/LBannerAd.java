/*
 * Builds an L-banner overlay ad from a zip file attached to an ad entry. readAdInfo extracts the
 * zip into the zip cache on first use and returns its single JSON file. The constructor parses
 * that file with Gson into LBannerV4 and copies the url and timings into public fields, setting
 * loaded only when type and version match. selectLBannerAd walks the slot's candidate ads to pick
 * a banner that loads, and the track methods report impression, click and close for the chosen
 * ad's campaign and slot.
 */
package tv.privotia.android.api.ads.lbanner;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Locale;

import tv.privotia.android.controller.AdController;
import tv.privotia.android.controller.FileSystemController;
import tv.privotia.android.controller.StateController;
import tv.privotia.android.playlist.data.Ad;
import tv.privotia.android.playlist.data.Slot;
import tv.privotia.android.util.LiveTracker;
import tv.privotia.android.util.Tracker;
import tv.privotia.android.util.file.UnzipHelper;

/**
 * Video overlay L-banner ad, read from the JSON description inside the ad's zip file
 */
public class LBannerAd {
    // URL of the banner
    public String url;
    // Seconds before the banner is shown
    public int displayAfterSec;
    // Seconds the banner is shown
    public int displaySec;

    // Ad class
    public Ad mAd;
    // true when the banner was loaded successfully
    public boolean loaded = false;
    /**
     * Slot and clip ids are kept only so they can be passed along in the tracking calls.
     */
    public String mSlotId;
    public String mClipId;

    /**
     * Never throws: a missing file, an unreadable or malformed JSON, or a null parse result all
     * end with loaded left false, so callers must check loaded before using url or the timings.
     */
    public LBannerAd(Ad ad, String clipId, String slotId) {
        mAd = ad;
        mClipId = clipId;
        mSlotId = slotId;
        try {
            File jsonFile = readAdInfo();
            if (null != jsonFile) {
                JsonReader reader = new JsonReader(new FileReader(jsonFile));
                try {
                    Gson gson = new Gson();
                    LBannerV4 tmpAd = (LBannerV4) gson.fromJson(reader, LBannerV4.class);
                    // Only a description with type VideoOverlay and version 4 is accepted;
                    // anything else returns early with loaded still false.
                    if (!"VideoOverlay".equals(tmpAd.type) || 4 != tmpAd.version)
                        return;
                    if (null == tmpAd.lbanner || null == tmpAd.lbanner.url)
                        return;
                    // Nothing between setting loaded and copying the fields can throw, so url is
                    // non-null whenever loaded is true.
                    loaded = true;
                    url = tmpAd.lbanner.url;
                    displayAfterSec = tmpAd.lbanner.displayAfterSec;
                    displaySec = tmpAd.lbanner.displaySec;
                } finally {
                    // Closing in finally releases the file handle on the early returns as well.
                    reader.close();
                }
            } else
                loaded = false;
        } catch (Exception e) {
            loaded = false;
        }
    }

    /**
     * unzip file if not already extracted
     *
     * @return the JSON description file, or null
     */
    private File readAdInfo() {
        // check if ad has entry
        if (mAd.getEntry() == null) {
            return null;
        }

        // The local url serves twice: concatenated onto the root file name as the zip path, and as
        // the name of the extraction directory inside the zip cache.
        String fileUrl = mAd.getEntry().getLocalUrl();
        if (!fileUrl.toUpperCase(Locale.ROOT).endsWith(".ZIP")) {
            return null;
        }

        File zipFile = new File(FileSystemController.getRootFileName() + fileUrl);
        if (!zipFile.exists()) {
            return null;
        }

        File adCache = new File(FileSystemController.getZipCacheDir(), fileUrl);
        // Extraction happens only when the cache directory is absent, and an existing directory is
        // reused as is. Any unzip result other than 5 deletes the partly filled directory, so the
        // next call retries the extraction.
        if (!adCache.exists()) {
            adCache.mkdirs();
            int result = UnzipHelper.unzipResource(fileUrl, adCache);
            if (5 != result) {
                FileSystemController.deleteAllFiles(adCache);
                return null;
            }
        }

        if (!adCache.exists() || !adCache.isDirectory()) {
            return null;
        }

        File[] files = adCache.listFiles(
                new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String string) {
                        return string.endsWith(".json");
                    }
                }
        );

        // Exactly one .json file is required; none or several yields null, which the constructor
        // treats as not loaded.
        if (null == files || 1 != files.length)
            return null;

        return files[0];
    }

    // select the first loadable banner, or the next loadable one after the last shown banner
    public static LBannerAd selectLBannerAd(Slot slot, String clipId, LBannerAd lastLBanner) {

        // Candidates come from AdController filtered with 46 and NONE_CLIP, and their order
        // decides which banner is tried first.
        ArrayList<Ad> sponsorShips = AdController.selectAd(slot.getPossibleAdvList(),
                new int[]{46},
                StateController.AdType.NONE_CLIP);

        // index stays one past the ad being examined, so a match at position i tries position i+1.
        // For example, with three ads and the last banner's campaign at position 0, get(1) is
        // built. If that next ad fails to load, the loop continues and later matches are still
        // tried. There is no wrap-around, so a match on the last ad returns null.
        int index = 1;
        if (null != lastLBanner) {
            for (Ad ad : sponsorShips) {
                if (ad.getCacampaignId() == lastLBanner.mAd.getCacampaignId()) {
                    if (index < sponsorShips.size()) {
                        LBannerAd lBannerAd = new LBannerAd(sponsorShips.get(index), clipId, slot.getId());
                        if (lBannerAd.loaded) {
                            return lBannerAd;
                        }
                    }
                }
                ++index;
            }
        } else {
            // Without a previous banner, the first ad whose zip and JSON load successfully is
            // returned.
            for (Ad ad : sponsorShips) {
                LBannerAd lBannerAd = new LBannerAd(ad, clipId, slot.getId());
                if (lBannerAd.loaded) {
                    return lBannerAd;
                }
            }
        }
        return null;
    }

    /**
     * The local click event is recorded only when the ad has an entry, but the live banner-click
     * event is always sent with the campaign id and slot id.
     */
    public void trackClicked(String landingPage) {
        if (null != mAd.getEntry()) {
            Tracker.addTrackingDataEventLaunchUrl(mClipId, mAd.getEntry().getLocalUrl(), landingPage);
        }

        LiveTracker.trackBannerClick(mAd.getCacampaignId(),
                mSlotId, "unknownProvider",
                false,
                false,
                false);
    }

    /**
     * Only the local hidden event is recorded; no live event is sent on close.
     */
    public void trackClose() {
        if (null != mAd.getEntry())
            Tracker.addTrackingDataEventBrandedChannelHidden(mClipId, mAd.getEntry().getLocalUrl(), false);
    }

    /**
     * Mirrors trackClicked: the local displayed event is recorded when an entry exists, and the
     * live banner-view event is always sent.
     */
    public void trackImpression() {
        if (null != mAd.getEntry())
            Tracker.addTrackingDataEventBrandedChannelDisplayed(mClipId, mAd.getEntry().getLocalUrl(), false);

        LiveTracker.trackBannerView(mAd.getCacampaignId(),
                mSlotId, "unknownProvider",
                false,
                false,
                false);
    }
}
