/*
 * Picks the ad for an app sponsorship, or for a channel's branded slot, from cached candidates via
 * AdController.selectAd, skipping ads that have a MoPub ad unit id and ads not yet loaded. The
 * first ad left is stamped with the current time, has its daily shown count increased and
 * Cache.updateAds called before it is wrapped in a SponsorShip of the matching type. A null result
 * means no usable candidate.
 */
package tv.privotia.android.api.ads.sponsorship;

import tv.privotia.android.controller.AdController;
import tv.privotia.android.controller.StateController;
import tv.privotia.android.playlist.data.Ad;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Slot;

public class SponsorshipManger {

    public static final SponsorshipManger ourInstance = new SponsorshipManger();

    public static SponsorshipManger getInstance() {
        return ourInstance;
    }

    public SponsorShip getAppSponsorShip() {
        final int[] SPONSOR_SHIP_AD = { 26 };

        for(Ad ad: AdController.selectAd(Cache.getAppSponsoshipIds(), SPONSOR_SHIP_AD, StateController.AdType.NONE_CLIP)) {
            if(ad.getMoPubAdUnitId() != null && ad.getMoPubAdUnitId().trim().length() > 0) {
                //todo: handle later
                continue;
            }

            if(!ad.isLoaded()) {
                continue;
            }
            // The ad counts as shown at selection time, before it is ever displayed.
            ad.setLastShownTime(System.currentTimeMillis());
            ad.incShownThisDayCount();
            Cache.updateAds();
            // The app sponsorship is built with an empty string as its channel argument.
            return new SponsorShip(ad, SponsorShipAdManager.Type.AppSponsorShip, "");
        }
        return null;
    }

    public SponsorShip getBrandedChannel(String channel_id) {

        final int[] BRANDEDCHANNEL_AD = { 27 };

        // A channel without a slot in the cache yields null straight away.
        Slot slot = Cache.getSlot(channel_id);
        if(slot != null){
            for(Ad ad: AdController.selectAd(slot.getPossibleAdvList(), BRANDEDCHANNEL_AD, StateController.AdType.NONE_CLIP)) {
                if(ad.getMoPubAdUnitId() != null && ad.getMoPubAdUnitId().trim().length() > 0) {
                    //todo: handle later
                    continue;
                }

                if(!ad.isLoaded()) {
                    continue;
                }
                ad.setLastShownTime(System.currentTimeMillis());
                ad.incShownThisDayCount();
                Cache.updateAds();
                // The channel id is passed through, unlike the empty string used for app
                // sponsorships.
                return new SponsorShip(ad, SponsorShipAdManager.Type.BrandedChannel, channel_id);
            }
        }
        return null;
    }

}
