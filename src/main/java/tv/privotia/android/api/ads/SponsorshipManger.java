/*
 * Picks an ad for an app sponsorship or for a slot's branded channel, wraps it as a SponsorShip,
 * and records the showing on the ad, saved through Cache.updateAds. A single instance serves all
 * callers.
 */
package tv.privotia.android.api.ads;

import java.util.ArrayList;

import tv.privotia.android.controller.AdController;
import tv.privotia.android.playlist.data.Ad;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Slot;

public class SponsorshipManger {
    private static final SponsorshipManger ourInstance = new SponsorshipManger();

    public static SponsorshipManger getInstance() {
        return ourInstance;
    }

    private SponsorshipManger() {
    }


    SponsorShip getAppSponsorShip() {
        SponsorShip ss = null;
        // ad type id of app sponsorships
        int[] adTypeIds = new int[1];
        adTypeIds[0] = 26;

        // Only the first selected ad is considered; if it is not loaded, null is returned without
        // trying the others.
        ArrayList<Ad> ads = AdController.selectAd(Cache.getAppSponsoshipIds(), adTypeIds, 0);
        if (ads.size() > 0) {
            Ad ad = ads.get(0);
            if (ad.isLoaded()) {
                ss = new SponsorShip(ad, DisplayAdManager.Type.AppSponsorShip, "");
                // The showing is counted as soon as a SponsorShip is returned, so each non-null
                // result adds one to the ad's daily count.
                ad.setLastShownTime(System.currentTimeMillis());
                ad.incShownThisDayCount();
                Cache.updateAds();
            }
        }

        return ss;
    }

    SponsorShip getBrandedChannel(String slotId) {

        // ad type id of branded channels
        int[] adTypeIds = new int[1];
        adTypeIds[0] = 27;

        SponsorShip ss = null;
        // An unknown slot id gives null.
        Slot slot = Cache.getSlot(slotId);
        if (slot != null) {
            ArrayList<Ad> ads = AdController.selectAd(slot.getPossibleAdvList(), adTypeIds, 0);
            if (ads.size() > 0) {
                Ad ad = ads.get(0);
                if (ad.isLoaded()) {
                    ss = new SponsorShip(ad, DisplayAdManager.Type.BrandedChannel, slotId);
                    ad.setLastShownTime(System.currentTimeMillis());
                    ad.incShownThisDayCount();
                    Cache.updateAds();
                }
            }
        }
        return ss;
    }
}
