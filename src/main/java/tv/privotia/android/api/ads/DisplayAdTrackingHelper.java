/*
 * Forwards display-ad events (banner selection, empty responses, clicks and views, plus
 * sponsorship and branded-channel opens, closes and clicks) to LiveTracker and Tracker. Each event
 * carries a label derived from the ad type. Every call asks LiveTracker.isTrackOffline for its
 * live id, and the sponsorship and branded-channel methods also ping each supplied tracking URL.
 * The one instance keeps no state between calls, and its tracking methods are package-private, so
 * only code in this package can call them.
 */
package tv.privotia.android.api.ads;

import tv.privotia.android.util.LiveTracker;
import tv.privotia.android.util.Tracker;

public class DisplayAdTrackingHelper {

    /**
     * Built when the class is initialised; the private constructor keeps this the only instance.
     */
    private static final DisplayAdTrackingHelper sInstance = new DisplayAdTrackingHelper();

    public static DisplayAdTrackingHelper getInstance() {
        return sInstance;
    }

    private DisplayAdTrackingHelper() {

    }


    /**
     * Maps an ad type to the label passed to LiveTracker. MMA and MMA_MR give the same label
     * whether or not provider is blank, and any other type keeps the default, e.g.
     * getProvider(BrandedChannel, null) returns "BrandChannel_SlotDetail".
     */
    private String getProvider(DisplayAdManager.Type type, String provider) {
        String ret = "unkown";
        switch (type) {
            case MMA:
            case MMA_MR:
                if (provider == null || provider.trim().length() == 0) {
                    ret = "Smartadserver";
                } else {
                    ret = "Smartadserver";
                }
                break;
            case AppSponsorShip:
                ret = "AppSponsorShip_Program";
                break;
            case BrandedChannel:
                ret = "BrandChannel_SlotDetail";
                break;
        }
        return ret;
    }

    void tackSelect(int live, String provider, DisplayAdManager.Type type) {
        // The fifth argument is true only when provider has non-whitespace text, e.g. null or "  "
        // gives false and "x" gives true.
        LiveTracker.trackBannerSelect(live, provider, getProvider(type, provider), false, provider != null && provider.trim().length() != 0, LiveTracker.isTrackOffline(live));
    }

    void trackFilled(int live, String provider, DisplayAdManager.Type type) {

    }

    void trackNotFilled(int live, String provider, DisplayAdManager.Type type) {
        LiveTracker.trackEmptyBannerResponse(live, provider, getProvider(type, provider), false, LiveTracker.isTrackOffline(live));
    }

    void trackBannerClicked(String reason, int live, String provider) {
        // Clicks are always labelled as type MMA_MR, so they get the same label as any MMA banner.
        LiveTracker.trackBannerClick(live, provider, getProvider(DisplayAdManager.Type.MMA_MR, provider), false, provider != null && provider.trim().length() != 0, LiveTracker.isTrackOffline(live));
    }


    void trackBannerImpression(String reason, int live, String provider) {
        // Views use the same MMA_MR label and the same non-blank provider flag as clicks.
        LiveTracker.trackBannerView(live, provider, getProvider(DisplayAdManager.Type.MMA_MR, provider), false, provider != null && provider.trim().length() != 0, LiveTracker.isTrackOffline(live));
    }

    void trackBannerClose(String reason, int live, String provider) {

    }

    /**
     * Records the open event, then the live impression, then pings each tracking URL; a null array
     * skips only the pings.
     */
    void trackAppSponsorShipImpression(String pScreen, int live, String[] mTrackUrls) {
        Tracker.addTrackingDataEventAppSponsorshipOpen(pScreen);
        LiveTracker.trackAppSponsorshipImpression(live, LiveTracker.isTrackOffline(live));
        if (mTrackUrls == null)
            return;
        for (String url : mTrackUrls) {
            LiveTracker.pingUrl(url, null, LiveTracker.isTrackOffline(live));
        }

    }

    void trackBrandedChannelImpression(String pScreen, int live, String provider, String[] mTrackUrls) {
        Tracker.addTrackingDataEventBrandedChannelOpen(pScreen);
        // Unlike the app sponsorship path, a null URL array returns here before the live
        // impression is recorded, not just before the pings.
        if (mTrackUrls == null)
            return;

        LiveTracker.trackBrandedChannelImpression(provider, live, LiveTracker.isTrackOffline(live));
        for (String url : mTrackUrls) {
            LiveTracker.pingUrl(url, null, LiveTracker.isTrackOffline(live));
        }
    }

    void trackAppSponsorShipClose(String pScreen, int live, String[] mTrackUrls) {
        // Close records only the screen event and the URL pings; no LiveTracker close call is
        // made.
        Tracker.addTrackingDataEventAppSponsorshipClose(pScreen);
        if (mTrackUrls == null)
            return;
        for (String url : mTrackUrls) {
            LiveTracker.pingUrl(url, null, LiveTracker.isTrackOffline(live));
        }
    }

    void trackBrandedChannelClose(String pScreen, int live, String provider, String[] mTrackUrls) {
        Tracker.addTrackingDataEventBrandedChannelClose(pScreen);
        if (mTrackUrls == null)
            return;
        for (String url : mTrackUrls) {
            LiveTracker.pingUrl(url, null, LiveTracker.isTrackOffline(live));
        }
    }


    void trackAppSponsorShipClicked(String pScreen, int live, String mLandingPageUrl, String[] mTrackUrls) {
        // A click logs the landing page URL with the screen before the live click is recorded and
        // the URLs are pinged.
        Tracker.addTrackingDataEventLaunchUrl("", pScreen, mLandingPageUrl);
        LiveTracker.trackAppSponsorshipClick(live, LiveTracker.isTrackOffline(live));
        if (mTrackUrls == null)
            return;
        for (String url : mTrackUrls) {
            LiveTracker.pingUrl(url, null, LiveTracker.isTrackOffline(live));
        }

    }

    void trackBrandedChannelClicked(String pScreen, int live, String provider, String mLandingPageUrl, String[] mTrackUrls) {
        Tracker.addTrackingDataEventLaunchUrl("", pScreen, mLandingPageUrl);
        LiveTracker.trackBrandedChannelClick(provider, live, "", LiveTracker.isTrackOffline(live));
        if (mTrackUrls == null)
            return;
        for (String url : mTrackUrls) {
            LiveTracker.pingUrl(url, null, LiveTracker.isTrackOffline(live));
        }
    }

}
