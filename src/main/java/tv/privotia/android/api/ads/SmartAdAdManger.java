/*
 * Picks SmartAd display ads from cached ad data for a page and an optional slot. Each public
 * getter first rejects pages it does not serve. It then takes candidate ids from an app-wide Cache
 * list when there is no slot, or from the slot's possible advertiser list, and narrows them with
 * AdController.selectAd and a fixed id array. Only ads whose MoPub unit id starts with smartad_
 * and whose location matches are kept, and the first one left is wrapped in a SmartAdBanner. An
 * unknown slot, an empty candidate list, or an IdException from the wrapper each give a null
 * result.
 */
package tv.privotia.android.api.ads;

import java.util.ArrayList;
import java.util.List;

import tv.privotia.android.controller.AdController;
import tv.privotia.android.controller.StateController;
import tv.privotia.android.playlist.data.Ad;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Slot;

public class SmartAdAdManger {

    /**
     * Passing this location makes selectSmartAds accept an ad whatever its MoPub location is.
     */
    public static final String POSITION_IGNORE = "ignore";

    /**
     * These location strings are compared exactly with Ad.getMoPubAdLocation.
     */
    public static final String POSITION_PROGRAM_GRID = "android_program_inline_grid";
    public static final String POSITION_CATALOG_GRID = "android_catalog_inline_grid";
    public static final String POSITION_SLOT_LIST = "android_slot_inline_list";
    public static final String POSITION_SLOT_UNDERSTITAL = "android_slot_understitial";

    /**
     * SmartAdBanner checks the same literal prefix again when it parses the unit id.
     */
    public static final String SMARTAD_BANNER = "smartad_";

    /**
     * Created eagerly; the class has no mutable fields, so the single instance carries no state
     * between calls.
     */
    public final static SmartAdAdManger ourInstance = new SmartAdAdManger();

    public static SmartAdAdManger getInstance() {
        return ourInstance;
    }

    /**
     * Keeps only ads flagged isAppstart, in their original order; only the slot-less interstitial
     * path uses it.
     */
    private ArrayList<Ad> selectProgramPopup(ArrayList<Ad> aSrc) {
        ArrayList<Ad> aDest = new ArrayList<Ad>();
        for (Ad ad : aSrc) {
            if (ad.isAppstart()) {
                aDest.add(ad);
            }
        }
        return aDest;
    }

    /**
     * Keeps input order, so each getter's get(0) is the first match in selectAd's order. An ad
     * with a null unit id is always dropped. An ad with a null location passes only under
     * POSITION_IGNORE: for aLocation = POSITION_SLOT_LIST, a smartad_ ad located at
     * POSITION_SLOT_LIST is kept, and one with no location is not.
     */
    private ArrayList<Ad> selectSmartAds(ArrayList<Ad> aSrc, String aLocation) {
        ArrayList<Ad> aDest = new ArrayList<Ad>();
        for (Ad ad : aSrc) {
            if (ad.getMoPubAdUnitId() != null && ad.getMoPubAdUnitId().startsWith(SMARTAD_BANNER)) {

                if (aLocation.equals(POSITION_IGNORE) ||
                        (ad.getMoPubAdLocation() != null && aLocation.equals(ad.getMoPubAdLocation())) ) {

                    aDest.add(ad);
                }
            }
        }
        return aDest;
    }



    /**
     * Serves only the Slot page and always filters to the slot-list location, returning an MMA
     * banner.
     */
    public SmartAdBanner getBanner(String aSlotId, DisplayAdManager.Page aPage) {
        SmartAdBanner banner = null;

        if (aPage != DisplayAdManager.Page.Slot) {
            return null;
        }

        int[] idsBanner = {44};
        ArrayList<Ad> aSrc = null;
        // With no slot id, candidates come from the app-wide banner list and the banner is built
        // with a null slot id.
        if (aSlotId == null) {
            List<String> ids = Cache.getMoPubBanner();
            aSrc = AdController.selectAd(ids, idsBanner, StateController.AdType.NONE_CLIP);
            aSrc = selectSmartAds(aSrc, POSITION_SLOT_LIST);
            if (aSrc.size() > 0) {
                Ad zAd = aSrc.get(0);
                try {
                    banner = new SmartAdBanner(zAd, DisplayAdManager.Type.MMA, null);
                } catch (SmartAdBanner.IdException e) {
                    // A unit id that cannot be parsed is logged and treated as no banner; no later
                    // candidate is tried.
                    e.printStackTrace();
                    banner = null;
                }

            }
        }
        else {

            // An unknown slot id leaves the result null without running any selection.
            Slot slot = Cache.getSlot(aSlotId);
            if (slot != null) {
                List<String> ids = slot.getPossibleAdvList();
                aSrc = AdController.selectAd(ids, idsBanner, StateController.AdType.NONE_CLIP);
                aSrc = selectSmartAds(aSrc, POSITION_SLOT_LIST);
                if ( aSrc.size() > 0) {
                    Ad zAd = aSrc.get(0);
                    try {
                        banner = new SmartAdBanner(zAd, DisplayAdManager.Type.MMA, aSlotId);
                    } catch (SmartAdBanner.IdException e) {
                        e.printStackTrace();
                        banner = null;
                    }
                }
            }
        }

        return banner;
    }
    /**
     * Serves the Program and Slot pages and ignores ad location. The page only gates entry, and
     * the slot id alone picks the source. The slot-less path uses sponsorship ids filtered with
     * {26}, and the slot path uses the slot's list filtered with {27}.
     */
    public SmartAdBanner getBannerMR(String aSlotId, DisplayAdManager.Page aPage) {
        SmartAdBanner banner = null;

        if (aPage != DisplayAdManager.Page.Program && aPage != DisplayAdManager.Page.Slot) {
            return null;
        }

        ArrayList<Ad> aSrc = null;
        if (aSlotId == null) {
            List<String> ids = Cache.getAppSponsoshipIds();
            int[] idsMr = {26};
            aSrc = AdController.selectAd(ids, idsMr, StateController.AdType.NONE_CLIP);
            aSrc = selectSmartAds(aSrc, POSITION_IGNORE);
            if ( aSrc.size() > 0) {
                Ad zAd = aSrc.get(0);
                try {
                    banner = new SmartAdBanner(zAd, DisplayAdManager.Type.MMA_MR, null);
                } catch (SmartAdBanner.IdException e) {
                    e.printStackTrace();
                    banner = null;
                }
            }

        }
        else {

            Slot slot = Cache.getSlot(aSlotId);
            int[] idsMr = {27};
            if (slot != null) {
                List<String> ids = slot.getPossibleAdvList();
                aSrc = AdController.selectAd(ids, idsMr, StateController.AdType.NONE_CLIP);
                aSrc = selectSmartAds(aSrc, POSITION_IGNORE);
                if ( aSrc.size() > 0) {
                    Ad zAd = aSrc.get(0);
                    try {
                        banner = new SmartAdBanner(zAd, DisplayAdManager.Type.MMA_MR, aSlotId);
                    } catch (SmartAdBanner.IdException e) {
                        e.printStackTrace();
                        banner = null;
                    }
                }
            }
        }
        return banner;
    }

    /**
     * The page check passes every Page value and rejects only a null page.
     */
    public SmartAdBanner getInterstitial(String aSlotId, DisplayAdManager.Page aPage) {
        SmartAdBanner ad = null;

        if ( aPage != DisplayAdManager.Page.Program && aPage != DisplayAdManager.Page.Slot && aPage != DisplayAdManager.Page.Catalog) {
           return null;
        }

        int[] idsInterstitial = {28};
        ArrayList<Ad> aSrc = null;
        if (aSlotId == null) {

            List<String> ids = Cache.getPopupMicrosites();
            aSrc = AdController.selectAd(ids, idsInterstitial, StateController.AdType.NONE_CLIP);
            aSrc = selectSmartAds(aSrc, POSITION_IGNORE);
            // Only the slot-less path also requires isAppstart; the slot path below skips this
            // filter.
            aSrc = selectProgramPopup(aSrc);
            if ( aSrc.size() > 0) {
                Ad zAd = aSrc.get(0);
                try {
                    ad = new SmartAdBanner(zAd, DisplayAdManager.Type.Interstitial, null);
                } catch (SmartAdBanner.IdException e) {
                    e.printStackTrace();
                    ad = null;
                }
            }
        }
        else {

            Slot slot = Cache.getSlot(aSlotId);
            if (slot != null) {
                List<String> ids = slot.getPossibleAdvList();
                aSrc = AdController.selectAd(ids, idsInterstitial, StateController.AdType.NONE_CLIP);
                aSrc = selectSmartAds(aSrc, POSITION_IGNORE);
                if ( aSrc.size() > 0) {
                    Ad zAd = aSrc.get(0);
                    try {
                        ad = new SmartAdBanner(zAd, DisplayAdManager.Type.Interstitial, aSlotId);
                    } catch (SmartAdBanner.IdException e) {
                        e.printStackTrace();
                        ad = null;
                    }
                }
            }
        }

        return ad;
    }

    /**
     * As with getInterstitial, every Page value passes this check. The page still matters below,
     * because it chooses the location filter on the slot-less path.
     */
    public SmartAdBanner getParallaxBanner(String aSlotId, DisplayAdManager.Page aPage) {
        SmartAdBanner banner = null;

        if ( aPage != DisplayAdManager.Page.Program && aPage != DisplayAdManager.Page.Catalog && aPage != DisplayAdManager.Page.Slot) {
            return null;
        }

        int[] idsBanner = {44};
        ArrayList<Ad> aSrc = null;
        if (aSlotId == null) {
            List<String> ids = Cache.getMoPubBanner();
            aSrc = AdController.selectAd(ids, idsBanner, StateController.AdType.NONE_CLIP);
            // Program maps to the program grid, Catalog to the catalog grid, and Slot to the
            // understitial location.
            if (aPage == DisplayAdManager.Page.Program) {
                aSrc = selectSmartAds(aSrc, POSITION_PROGRAM_GRID);
            }
            else
                if (aPage == DisplayAdManager.Page.Catalog) {
                    aSrc = selectSmartAds(aSrc, POSITION_CATALOG_GRID);
                }
                else {
                    aSrc = selectSmartAds(aSrc, POSITION_SLOT_UNDERSTITAL);
                }

            if (aSrc.size() > 0) {
                Ad zAd = aSrc.get(0);
                try {
                    banner = new SmartAdBanner(zAd, DisplayAdManager.Type.Parallax, null);
                } catch (SmartAdBanner.IdException e) {
                    e.printStackTrace();
                    banner = null;
                }

            }
        }
        else {

            Slot slot = Cache.getSlot(aSlotId);
            if (slot != null) {
                List<String> ids = slot.getPossibleAdvList();
                aSrc = AdController.selectAd(ids, idsBanner, StateController.AdType.NONE_CLIP);
                // With a slot id, the understitial location is used whatever the page.
                aSrc = selectSmartAds(aSrc, POSITION_SLOT_UNDERSTITAL);
                if ( aSrc.size() > 0) {
                    Ad zAd = aSrc.get(0);
                    try {
                        banner = new SmartAdBanner(zAd, DisplayAdManager.Type.Parallax, aSlotId);
                    } catch (SmartAdBanner.IdException e) {
                        e.printStackTrace();
                        banner = null;
                    }
                }
            }
        }
        return banner;
    }
}
