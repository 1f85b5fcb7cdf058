/*
 * Sends sponsorship clicks, impressions and closes for app sponsorships and branded channels to
 * the tracking utilities. Clicks and impressions each send a Tracker event and a LiveTracker
 * event; closes send only the Tracker event before pinging. Each LiveTracker call takes its
 * offline flag from LiveTracker.isTrackOffline(cdefId).
 */
package tv.privotia.android.api.ads.sponsorship;

import tv.privotia.android.util.LiveTracker;
import tv.privotia.android.util.Tracker;

/**
 * Sends sponsorship events to Tracker and LiveTracker, then pings each tracking URL. A null
 * tracking array skips only the pings.
 */
public class SponsorShipTrackingHelper {

    /**
     * The single instance that SponsorShipAdManager reaches through getInstance.
     */
    public static final SponsorShipTrackingHelper sInstance = new SponsorShipTrackingHelper();

    public static SponsorShipTrackingHelper getInstance() {
        return sInstance;
    }

    /**
     * The click is logged as a launch of trackedurl with an empty first argument, the same way
     * branded-channel clicks are.
     */
    public void trackAppSponsorShipClicked(String entryId, int cdefId, String trackedurl, String[] trackingUrls) {
        Tracker.addTrackingDataEventLaunchUrl("", entryId, trackedurl);
        LiveTracker.trackAppSponsorshipClick(cdefId, LiveTracker.isTrackOffline(cdefId));
        if(trackingUrls == null) {
            return;
        }
        for(String url: trackingUrls) {
            // The offline flag is looked up again for every URL pinged.
            LiveTracker.pingUrl(url, null, LiveTracker.isTrackOffline(cdefId));
        }
    }

    public void trackAppSponsorShipImpression(String entryId, int cdefId, String[] trackingUrls) {
        Tracker.addTrackingDataEventAppSponsorshipOpen(entryId);
        LiveTracker.trackAppSponsorshipImpression(cdefId, LiveTracker.isTrackOffline(cdefId));
        if(trackingUrls == null) {
            return;
        }
        for(String url: trackingUrls) {
            LiveTracker.pingUrl(url, null, LiveTracker.isTrackOffline(cdefId));
        }
    }

    /**
     * Apart from the pings, a close sends no LiveTracker event; trackBrandedChannelClose below
     * works the same way.
     */
    public void trackAppSponsorShipClose(String entryId, int cdefId, String[] trackingUrls) {
        Tracker.addTrackingDataEventAppSponsorshipClose(entryId);
        if(trackingUrls == null) {
            return;
        }
        for(String url: trackingUrls) {
            LiveTracker.pingUrl(url, null, LiveTracker.isTrackOffline(cdefId));
        }
    }

    /**
     * Unlike the app click, the LiveTracker click carries the slotId and an empty string.
     */
    public void trackBrandedChannelClicked(String entryId, int cdefId, String slotId, String trackedurl, String[] trackingUrls) {
        Tracker.addTrackingDataEventLaunchUrl("", entryId, trackedurl);
        LiveTracker.trackBrandedChannelClick(slotId, cdefId, "", LiveTracker.isTrackOffline(cdefId));
        if(trackingUrls == null) {
            return;
        }
        for(String url: trackingUrls) {
            LiveTracker.pingUrl(url, null, LiveTracker.isTrackOffline(cdefId));
        }
    }

    /**
     * The impression carries the slotId through to LiveTracker.
     */
    public void trackBrandedChannelImpression(String entryId, int cdefId, String slotId, String[] trackingUrls) {
        Tracker.addTrackingDataEventBrandedChannelOpen(entryId);
        LiveTracker.trackBrandedChannelImpression(slotId, cdefId, LiveTracker.isTrackOffline(cdefId));
        if(trackingUrls == null) {
            return;
        }
        for(String url: trackingUrls) {
            LiveTracker.pingUrl(url, null, LiveTracker.isTrackOffline(cdefId));
        }
    }

    public void trackBrandedChannelClose(String entryId, int cdefId, String[] trackingUrls) {
        Tracker.addTrackingDataEventBrandedChannelClose(entryId);
        if(trackingUrls == null) {
            return;
        }
        for(String url: trackingUrls) {
            LiveTracker.pingUrl(url, null, LiveTracker.isTrackOffline(cdefId));
        }
    }
}
