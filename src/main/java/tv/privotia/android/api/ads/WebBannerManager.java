/*
 * Picks a web banner ad for a slot, or for the "ProgramTop" ad space when no slot is given,
 * records it as shown in the cache and wraps it in a WebBanner. A missing slot or no match yields
 * null.
 */
package tv.privotia.android.api.ads;

import java.util.ArrayList;

import tv.privotia.android.controller.AdController;
import tv.privotia.android.controller.StateController;
import tv.privotia.android.playlist.data.Ad;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Slot;

public class WebBannerManager
{
    public static WebBannerManager getInstance()
    {
        return ourInstance;
    }

    public final static WebBannerManager ourInstance = new WebBannerManager();


    private WebBanner getWebbanner(){
        int[] adSpaceFilter = new int[]{39};
        // The first ad returned by the selection is used without checking its ad space, unlike the
        // slot path below.
        ArrayList<Ad> aDs = AdController.selectAd(Cache.getWebBannerForAdSpace("ProgramTop"), adSpaceFilter, StateController.AdType.NONE_CLIP);
        if(aDs.size() > 0){
            Ad ad = aDs.get(0);
            ad.setLastShownTime(System.currentTimeMillis());
            ad.incShownThisDayCount();
            Cache.updateAds();
            return new WebBanner(ad, null);
        }
        return null;
    }

    public WebBanner getWebbanner(String slotId) {

        // A null slot id uses the program-top banner path, and the resulting WebBanner has no slot
        // id.
        if(slotId == null){
            return getWebbanner();
        }
        int[] adSpaceFilter = new int[]{39};
        Slot slot = Cache.getSlot(slotId);
        if(slot != null){
            ArrayList<Ad> aDs = AdController.selectAd(slot.getPossibleAdvList(), adSpaceFilter, StateController.AdType.NONE_CLIP);
            Ad banner = null;
            // Among selected ads, only the first whose entry has ad space "SlotDetailClipList" is
            // taken.
            for(Ad ad : aDs){
                if(ad.getEntry() != null && "SlotDetailClipList".equals(ad.getEntry().getAdSpace())){
                    banner = ad;
                    break;
                }
            }
            if(banner != null){
                // Show time and daily count are updated and persisted before returning, so each
                // call that returns a banner counts as one display.
                banner.setLastShownTime(System.currentTimeMillis());
                banner.incShownThisDayCount();
                Cache.updateAds();

                return new WebBanner(banner, slotId);
            }
        }
        return null;
    }


}
