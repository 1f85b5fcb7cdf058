/*
 * Parses a SmartAd unit id from an Ad into a numeric format id and a page id, keeping the Ad, slot
 * id and ad type alongside; any parse failure throws IdException, so no partial object is
 * returned. Getters expose these values plus campaign and entry data read from the Ad, and
 * handleIsShown records a display on the Ad.
 */
package tv.privotia.android.api.ads;

import tv.privotia.android.playlist.data.Ad;
import tv.privotia.android.playlist.data.Cache;

public class SmartAdBanner {
    public final Ad mAd;
    public final int mFormatId;
    public final String mSlotId;
    public final String mPageId;
    public final DisplayAdManager.Type mType;

    public static class IdException extends Exception {

        public IdException(String aMsg) {
            super(aMsg);
        }
    }

    /*
     * Ad unit id format: smartad_<formatId>_<pageId>
     */
    public SmartAdBanner(Ad aAd, DisplayAdManager.Type aType, String aSlotId) throws IdException {
        // The slot id may be null; the managers pass null when an ad comes from an app-wide list.
        mSlotId = aSlotId;
        if ( aType == null) {
            throw new IdException("type is null");
        }
        mType = aType;

        mAd = aAd;
        String adid = aAd.getMoPubAdUnitId();
        if ( adid == null || !adid.startsWith("smartad_")) {
            throw new IdException("adId is null or starts not with smartad_");
        }
        try {
            // Drops the eight-character smartad_ prefix: "smartad_12_home" becomes "12_home".
            adid = adid.substring(8);
            int pos = adid.indexOf('_');
            // pos is -1 when there is no underscore and 0 when the remainder starts with one; both
            // are rejected.
            if ( pos <= 0) {
                throw new IdException("adId: missing format or pageid");
            }
            // For "12_home", pos is 2, so the format id is 12 and the page id is "home". A
            // non-numeric part such as "x_home" throws NumberFormatException.
            mFormatId = Integer.parseInt(adid.substring(0, pos));
            if ( pos > adid.length()) {
                throw new IdException("adId: missing pageid");
            }
            mPageId = adid.substring(pos+1);
        }
        catch (NumberFormatException exc) {
            // Rewraps the parse error so callers only need to catch IdException.
            throw new IdException(exc.getMessage());
        }
    }

    public int getCdefId() {
        return mAd.getCacampaignId();
    }

    public String getEntryId() {
        return mAd.getEntry().getLocalUrl();
    }

    public int getFormatId() {
        return mFormatId;
    }

    public String getPageId() {
        return mPageId;
    }

    public String getSlotId() {
        return mSlotId;
    }

    public DisplayAdManager.Type getType() {
        return mType;
    }

    public void handleIsShown() {
        // Sets the shown time and bumps the daily count before Cache.updateAds runs, so that call
        // sees both new values.
        mAd.setLastShownTime(System.currentTimeMillis());
        mAd.incShownThisDayCount();
        Cache.updateAds();
    }
}
