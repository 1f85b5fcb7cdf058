/*
 * Supplies the display-ad entry point: a process-wide singleton, chosen once from
 * ExtraManagerHelper or else created as a plain instance. It also holds the page and ad-type
 * enums, the callback contract a host screen implements, and ShowableAdInfo, which bundles a
 * weakly held ad view with its tracking and timing data. The base class's fragment methods do
 * nothing or return no ad, and L-banner selection is passed on to LBannerAd.
 */
package tv.privotia.android.api.ads;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

import tv.privotia.android.api.ads.lbanner.LBannerAd;
import tv.privotia.android.core.data.config.RemoteConfig;
import tv.privotia.android.extra.ExtraManagerHelper;
import tv.privotia.android.playlist.data.Slot;

/**
 * get Ad object for fullScreen and interstitial ads.
 */
public class DisplayAdManager {


    /*
     * Page on which an ad is requested
     */
    public enum Page {
        Program,
        Slot,
        Catalog
    }

    public enum Type {
        MMA,
        MMA_MR,
        Parallax,
        Interstitial,
        None
    }

    public static DisplayAdManager ourInstance;


    /*
     * Prefers the manager supplied by ExtraManagerHelper, falls back to this default one.
     */
    public static synchronized DisplayAdManager getInstance() {
        // Only the first call consults ExtraManagerHelper; once ourInstance is set, later calls
        // return it unchanged, and synchronized keeps two threads from both creating one.
        if (ourInstance == null) {
            ourInstance = ExtraManagerHelper.getInstance().getDisplayAdManager();
            if (ourInstance == null) {
                ourInstance = new DisplayAdManager();
            }
        }
        return ourInstance;
    }

    public LBannerAd getLBannerForSlot(Slot aCurrentSlot, String aLastLBannerMicrositeId,
                                         LBannerAd aLastLBannerAd) {
        // Pure delegation, so the result, including a null, is whatever LBannerAd.selectLBannerAd
        // picks from the slot and the last shown L-banner.
        return LBannerAd.selectLBannerAd(aCurrentSlot, aLastLBannerMicrositeId, aLastLBannerAd);
    }

    public interface DisplayAdCallback {
        Activity getMyActivity();

        FrameLayout getExpandParentContainer();

        /*
         * get slot Id of fragment slot.
         */
        String getSlotId();

        void onAdReady(Type aType);

        void onInterstitialClose();

        /**
         * The Runnable is handed to the callback, which decides when to run it.
         */
        void onInterstitialLoaded(Runnable aStartAfterHint);

    }
    public static class ShowableAdInfo {

        /**
         * Held weakly so this info object does not keep the ad view alive; getView returns null
         * once the view is gone.
         */
        public WeakReference<View> wr_view;
        public Type type;
        public String entryId;
        public String slotId;
        public int cdefId;
        public String[] impressionTracking;
        public String[] closeTracking;

        /**
         * Stay 0 when the six-argument constructor is used.
         */
        public int width = 0;
        public int height = 0;
        /**
         * Milliseconds, from the remote-config delay in seconds: a delay of 5 gives 5 * 1000L =
         * 5000.
         */
        public long autoSkip;
        public boolean slotContext;

        public View getView() {
            if (wr_view != null) {
                return wr_view.get();
            }
            return null;
        }

        public ShowableAdInfo(View aView,Type aType, String aEntryId, String aSlotId, int aCdefId, boolean aInSlotContext) {

            wr_view = new WeakReference<View>(aView);
            type = aType;
            entryId = aEntryId;
            slotId = aSlotId;
            cdefId = aCdefId;
            // Tracking lists start empty rather than null, so callers can iterate them without a
            // null check.
            impressionTracking = new String[0];
            closeTracking = new String[0];
            // The 1000L literal makes the product a long, which matches the field type.
            autoSkip = RemoteConfig.getInstance().getDisplayAdDelaySecs()*1000L;
            slotContext = aInSlotContext;
        }
        public ShowableAdInfo(View aView,Type aType, String aEntryId, String aSlotId, int aCdefId, boolean aInSlotContext, int aWidth, int aHeight) {

            wr_view = new WeakReference<View>(aView);
            type = aType;
            entryId = aEntryId;
            slotId = aSlotId;
            cdefId = aCdefId;
            impressionTracking = new String[0];
            closeTracking = new String[0];
            width = aWidth;
            height = aHeight;
            autoSkip = RemoteConfig.getInstance().getDisplayAdDelaySecs()*1000L;
            slotContext = aInSlotContext;
        }
    };


    /**
     * The base implementation never yields an ad, so callers must handle null.
     */
    public ShowableAdInfo getAdForFragment(Fragment aFragment, Type aForType) {
        // default has no ad
        return null;
    }


    public boolean isCurrentCallback(Fragment aFragment) {
        // default: no callback is current
        return false;
    }

    public void setCallback(DisplayAdCallback aCallback, String aSlotId, Page aPage) {
        // default does nothing
    }

    public void removeCallback(DisplayAdCallback aCallback) {
        // default does nothing
    }
}
