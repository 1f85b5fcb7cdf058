/*
 * Wraps a selected web banner ad with the slot it was chosen for, copying URL and entry id from
 * the ad's entry when it has one.
 */
package tv.privotia.android.api.ads;

import tv.privotia.android.playlist.data.Ad;
import tv.privotia.android.playlist.data.Entry;

public class WebBanner {

    public Ad mAd;
    public String mUrl;
    public String mEntryId;
    public String mSlotId;

    public WebBanner(Ad aD, String slotId){
        mAd = aD;
        mSlotId = slotId;

        Entry entry = mAd.getEntry();

        if(entry != null){
            mUrl = entry.getUrl();
            mEntryId = entry.getLocalUrl();
        }
    }

    /**
     * False when the ad had no entry, since only then mUrl stays null.
     */
    public boolean isReady(){
        return mUrl != null;
    }

    public DisplayAdManager.Type getType(){
        return DisplayAdManager.Type.MMA_MR;
    }


    public String getUrl(){
        return mUrl;
    }

    public long getAutoSkipMs(){
        // Converts seconds to milliseconds, e.g. 15 becomes 15000.
        return mAd.getForcedResumeSecs()*1000;
    }

    public int getCdefId(){
        return mAd.getCacampaignId();
    }

    public String getEntryId() {
        return mEntryId;
    }

    public String getSlotId(){
        return mSlotId;
    }
}
