/*
 * Records the tracking events of one video ad playback, either for a ClipAd looked up by id or for
 * an Ad taken from the player URL. The constructor decides which of the two is set and resolves
 * the campaign id. Every public handler then branches on which one is non-null, checking the
 * ClipAd first. handleStart calls computeEventList before handlePercentChanged pulls due URLs with
 * nextTrackingUrl. handleOnClick sets mIsClicked, which changes what the next handleStop records,
 * and events go to LiveTracker, Tracker and FirebaseHelper with separate Tracker events for
 * midroll ads.
 */
package tv.privotia.android.core.videoad;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.List;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.R;
import tv.privotia.android.api.ads.VideoAdManager;
import tv.privotia.android.api.links.DeepLinkManager;
import tv.privotia.android.api.player.VideoPlayerUrl;
import tv.privotia.android.controller.AdController;
import tv.privotia.android.controller.AppInfoController;
import tv.privotia.android.controller.PlaylistController;
import tv.privotia.android.controller.StateController;
import tv.privotia.android.gui.BrowserUtil;
import tv.privotia.android.gui.util.FirebaseHelper;
import tv.privotia.android.playlist.data.Ad;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.playlist.data.Entry;
import tv.privotia.android.smartclip.ClipAd;
import tv.privotia.android.smartclip.VastClipAd;
import tv.privotia.android.util.LiveTracker;
import tv.privotia.android.util.Tracker;
import tv.privotia.android.util.Util;

public class TrackingHelper {

    public static final String TAG = TrackingHelper.class.getSimpleName();

    public int mPosInBlock;
    /**
     * Campaign id of whichever ad was resolved, or -1 when none was; trackAdCanceled and
     * trackAdPlayerError do nothing while it is -1.
     */
    public int mCdefId;
    public ClipAd mClipAd;
    public Ad mAd;
    public Clip mClip;
    public String mLocation;
    public Activity mContext;
    public int mMidrollBlock;
    /**
     * True only for MIDROLL_CLIP; it selects the Midroll* Tracker events over the Video* ones
     * throughout.
     */
    public boolean mIsMidroll;
    /**
     * Set by handleOnClick when it returned an intent; handleStop reads and clears it to record a
     * pause instead of an end.
     */
    public boolean mIsClicked;
    public StateController.AdType mType;
    /**
     * Reset at the start of each handleOnClick and set by handelOnClickUrlAndOnline when a deep
     * link started an activity, so the fallback click tracking is skipped.
     */
    private boolean mTrackedByDeepLink;

    public TrackingHelper(VideoPlayerUrl url, Activity context){
        this.mContext = context;
        String clipAdId = url.getClipAdId();

        mClip = url.getClip();
        mLocation = url.getLoaction();
        mMidrollBlock = url.getMidrollBlock();
        mType = url.getType();
        mIsMidroll = mType == StateController.AdType.MIDROLL_CLIP;
        mPosInBlock = url.getPosInBlock();
        // -1 marks a missing campaign id
        mCdefId = -1;


        // A non-null clip ad id that VideoAdManager cannot find leaves both mClipAd and mAd null,
        // because the URL's Ad is only read when the id is null.
        if (clipAdId != null) {
            ClipAd clipAd = VideoAdManager.getInstance().getClipAd(clipAdId);
            if (clipAd != null) {
                mClipAd = clipAd;
                mCdefId = mClipAd.getAd().getCacampaignId();
            }

        } else {
            Ad ad = url.getAd();
            if (ad != null) {
                mAd = ad;
                mCdefId = mAd.getCacampaignId();
            }
        }
    }

    /**
     * A startTime of 0 counts as a fresh start: the ad view and an open event are tracked. Any
     * other value is a resume at that position, narrowed to int. The Firebase open event fires in
     * both cases.
     */
    private void doStartTracking(int cdefId, String adId, long startTime) {
        if (startTime == 0) {
            LiveTracker.trackAdView(cdefId, mClip, mType, mMidrollBlock, mPosInBlock, LiveTracker.isTrackOffline(cdefId));
            if (mIsMidroll) {
                Tracker.addTrackingDataEventMidrollOpen(mClip.getClipId(), adId);
            } else {
                Tracker.addTrackingDataEventVideoOpen(mClip.getClipId(), adId, false, mLocation);
            }
        } else {
            if (mIsMidroll) {
                Tracker.addTrackingDataEventMidrollResume(adId, (int) startTime);
            } else {
                Tracker.addTrackingDataEventVideoResume(adId, (int) startTime);
            }
        }
        FirebaseHelper.fireVideoAdOpen(cdefId + "");
    }

    /**
     * Returns the intent to launch for a click target, or null when nothing should be launched;
     * each branch that handles the URL also does its own click tracking.
     */
    private Intent handelOnClickUrlAndOnline(Activity activity, Ad ad, String url, List<String> clickTrackingUrls) {
        Intent intent = null;
        // Phone links are handled before the online check, so the dialer still opens offline. They
        // are tracked without click-tracking pings.
        if (url.startsWith("tel://")) {
            intent = openPhoneCaller(url);
            handleClickTracking(ad, null, url);
        } else {
            // A deep link starts its activity itself and yields no intent; the click is tracked
            // only when parseLinkAndStartActivity reports success.
            if (DeepLinkManager.isDeepLink(url)) {
                if (DeepLinkManager.parseLinkAndStartActivity(activity, url, true)) {
                    handleClickTracking(ad, null, url);
                    mTrackedByDeepLink = true;
                }
            } else if (Util.isOnline()) {
                if (url.startsWith("market:")) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    handleClickTracking(ad, clickTrackingUrls, url);
                } else if (ad.isInAppBrowser() || AppConfiguration.getInstance().isTvApp()) {
                    if (!AppConfiguration.getInstance().isTvApp()) {
                        intent = new Intent(activity, AppConfiguration.getInstance().getBrowserActivityClass());
                        Bundle bundle = new Bundle();
                        bundle.putString(BrowserUtil.URL, url);
                        bundle.putString(BrowserUtil.TITLE, activity.getString(R.string.advertising_title));
                        intent.putExtras(bundle);
                        handleClickTracking(ad, clickTrackingUrls, url);
                    }
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    handleClickTracking(ad, clickTrackingUrls, url);
                }
            } else {
                // Offline and not a phone or deep link: only a toast is shown and null is
                // returned.
                AppConfiguration.getInstance().showNotConnectToast(mContext);
            }
        }
        return intent;
    }

    /**
     * Reports the click to LiveTracker and records a launch-URL event, then pings each
     * click-tracking URL when a list is given.
     */
    private void handleClickTracking(Ad ad, List<String> clickTrackingUrls, String url) {
        // click tracking
        LiveTracker.trackAdClick(ad.getCacampaignId(), mClip, mType, mMidrollBlock, mPosInBlock, ad.isShowInOffline());

        // Stays empty when the clip has no entry.
        String localUrl = "";
        // track offline
        if (mClip.getEntry() != null) {
            localUrl = mClip.getEntry().getLocalUrl();
        }
        // The launch event uses the id of the ad this helper holds, preferring the ClipAd, rather
        // than the ad argument.
        if (mClipAd != null && mClip != null) {
            Tracker.addTrackingDataEventLaunchUrl(mClipAd.getAdId(), localUrl, url);
        } else if (mAd != null && mClip != null) {
            Tracker.addTrackingDataEventLaunchUrl(mAd.getAdId(), localUrl, url);
        }
        // fire clicktracking
        if (clickTrackingUrls != null) {
            for (String clickTrackingUrl : clickTrackingUrls) {
                LiveTracker.pingUrl(clickTrackingUrl, ad.getEntry(), ad.isShowInOffline());
            }
        }
    }

    /**
     * Records a pause at pausePosition for the held ad, preferring the ClipAd, with the event type
     * chosen by mIsMidroll.
     */
    private void handlePause(int pausePosition) {
        if (mClipAd != null) {
            if (mIsMidroll) {
                Tracker.addTrackingDataEventMidrollPause(mClipAd.getAdId(), pausePosition);
            } else {
                Tracker.addTrackingDataEventVideoPause(mClipAd.getAdId(), pausePosition);
            }
        } else if (mAd != null) {
            if (mIsMidroll) {
                Tracker.addTrackingDataEventMidrollPause(mAd.getAdId(), pausePosition);
            } else {
                Tracker.addTrackingDataEventVideoPause(mAd.getAdId(), pausePosition);
            }
        }
    }

    /**
     * Returns true whenever the ad carries a usable one-click slot id, whether the booking dialog
     * or the already-booked toast was shown; handleOnClick then skips the landing page.
     */
    private boolean handleSlotBooking(Ad mAd) {
        String oneClickSlotId = mAd.getOneClickSlotId();
        String oneClickSuccessMessage = mAd.getOneClickSuccessMessage();
        // The id must be non-null, not the literal text "null", and longer than one character.
        if (oneClickSlotId != null && !"null".equals(oneClickSlotId) && oneClickSlotId.length() > 1) {
            String subscribedSlots = PlaylistController.getSubscribedSlotString();
            // A missing subscribed-slot string is treated as empty so the contains check below
            // cannot fail on null.
            if (subscribedSlots == null) {
                subscribedSlots = "";
            }
            if (!(PlaylistController.containsSlot(oneClickSlotId) || subscribedSlots.contains(oneClickSlotId))) {
                // show Booking dialog
                AppConfiguration.getInstance().showBookingDialog(oneClickSlotId, oneClickSuccessMessage, mContext);
            } else {
                AppConfiguration.getInstance().showAlreadyBookedToast(mContext);
            }
            return true;
        }
        return false;
    }

    private Intent openPhoneCaller(String url) {
        String phoneNumber = url.substring(url.lastIndexOf("/") + 1);
        Uri uri = Uri.parse("tel:" + phoneNumber);
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(uri);
        return intent;
    }

    /**
     * Resolves the click target of the held ad, runs its tracking and returns the intent the
     * caller should start, or null.
     */
    public Intent handleOnClick(Activity activity) {
        Intent intent = null;
        boolean trackedByHandelSlot = false;
        mTrackedByDeepLink = false;

        if (mClipAd != null) {
            String targetUrl = mClipAd.getTargetUrl();
            // A ClipAd with a blank target URL produces no intent.
            if (targetUrl != null && targetUrl.trim().length() > 0) {
                targetUrl = targetUrl.trim();
                intent = handelOnClickUrlAndOnline(activity, mClipAd.getAd(), targetUrl, mClipAd.getClickTrackingUrls());
            }
        } else if (mAd != null) {
            // For an Ad, a one-click slot booking takes precedence over the landing page, and the
            // slot id is tracked as the clicked URL.
            if (handleSlotBooking(mAd)) {
                trackedByHandelSlot = true;
                handleClickTracking(mAd, null, mAd.getOneClickSlotId());
            } else {
                String targetUrl = AppInfoController.getLandingPageUrl(mAd.getEntry());
                if (targetUrl != null && targetUrl.trim().length() != 0) {
                    targetUrl = targetUrl.trim();
                    // The landing page URL is passed through LiveTracker.generateUrl before use,
                    // and no click-tracking URLs are pinged for an Ad.
                    String url = LiveTracker.generateUrl(mAd.getEntry(), targetUrl);
                    intent = handelOnClickUrlAndOnline(activity, mAd, url, null);
                }
            }
        }
        // A click that opened nothing and was neither a slot booking nor a tracked deep link is
        // still tracked. This uses the static AdController counters instead of this instance's
        // block and position.
        if (intent == null && !trackedByHandelSlot && !mTrackedByDeepLink && !AppConfiguration.getInstance().isTvApp()) {
            LiveTracker.trackAdClick(mCdefId, mClip, mType, AdController.midrollCounter, AdController.sPositionInBlock + 1, LiveTracker.isTrackOffline(mCdefId));
        }
        mIsClicked = intent != null;

        return intent;
    }

    /**
     * Pings every tracking URL that is due, calling nextTrackingUrl until it returns null, so a
     * jump past several points fires all of them in one call. The ClipAd path keys on percent, the
     * Ad path on currentPosition narrowed to int.
     */
    public void handlePercentChanged(int percent, long currentPosition) {
        if (mClipAd != null) {
            String nextTrackingUrl = mClipAd.nextTrackingUrl(percent);
            while (nextTrackingUrl != null) {
                LiveTracker.pingUrl(nextTrackingUrl, mClipAd.getAd().getEntry(), mClipAd.getAd().isShowInOffline());
                nextTrackingUrl = mClipAd.nextTrackingUrl(percent);
            }

        } else if (mAd != null) {
            Entry entry = mAd.getEntry();
            String trackingUrl = LiveTracker.nextTrackingUrl(entry, (int) currentPosition);
            while (trackingUrl != null) {
                LiveTracker.pingUrl(trackingUrl, mAd.getEntry(), mAd.isShowInOffline());
                trackingUrl = LiveTracker.nextTrackingUrl(mAd.getEntry(), (int) currentPosition);
            }
        }
    }

    /**
     * Same resume events as the resume branch of doStartTracking, but without the Firebase event.
     */
    public void handleResume(int startTime) {
        if (mClipAd != null) {
            if (mIsMidroll) {
                Tracker.addTrackingDataEventMidrollResume(mClipAd.getAdId(), startTime);
            } else {
                Tracker.addTrackingDataEventVideoResume(mClipAd.getAdId(), startTime);
            }
        } else if (mAd != null) {
            if (mIsMidroll) {
                Tracker.addTrackingDataEventMidrollResume(mAd.getAdId(), startTime);
            } else {
                Tracker.addTrackingDataEventVideoResume(mAd.getAdId(), startTime);
            }
        }
    }

    /**
     * Both branches need mClip. They stamp the last shown time, raise the daily show count and the
     * last-banner time, and persist them with Cache.updateAll before tracking. start is passed on
     * as the startTime, so 0 records an open and anything else a resume.
     */
    public void handleStart(long start, long duration) {
        if (mClipAd != null && mClip != null) {
            // update last show time
            mClipAd.getAd().setLastShownTime(System.currentTimeMillis());
            mClipAd.getAd().incShownThisDayCount();
            Cache.getProps().setLastBannerShown(System.currentTimeMillis());
            // A VAST clip ad is also marked as seen for offline use before the cache is saved.
            if (mClipAd instanceof VastClipAd) {
                VastClipAd vastClipAd = (VastClipAd) mClipAd;
                vastClipAd.setOfflineAdSeen();
            }
            Cache.updateAll();

            mClipAd.computeEventList();
            doStartTracking(mClipAd.getAd().getCacampaignId(), mClipAd.getAdId(), start);
        } else if(mAd != null && mClip != null){
            // update last shown time
            mAd.setLastShownTime(System.currentTimeMillis());
            mAd.incShownThisDayCount();
            Cache.getProps().setLastBannerShown(System.currentTimeMillis());
            Cache.updateAll();

            // The hash is created before the event list that handlePercentChanged later reads from
            // LiveTracker.
            LiveTracker.createHash();
            LiveTracker.computeEventList(mAd.getEntry(), duration);
            doStartTracking(mAd.getCacampaignId(), mAd.getAdId(), start);
        }
    }

    public void handleStop(long pausePosition) {
        // After a click that opened something, stopping is recorded as a pause at pausePosition
        // and the flag is cleared. Otherwise it is recorded as the end of the ad.
        if(mIsClicked){
            mIsClicked = false;

            if(mClipAd != null){
                if(mIsMidroll){
                    Tracker.addTrackingDataEventMidrollPause(mClipAd.getAdId(), (int)pausePosition);
                }else{
                    Tracker.addTrackingDataEventVideoPause(mClipAd.getAdId(), (int)pausePosition);
                }
            }else if(mAd != null){
                if(mIsMidroll){
                    Tracker.addTrackingDataEventMidrollPause(mAd.getAdId(), (int)pausePosition);
                }else{
                    Tracker.addTrackingDataEventVideoPause(mAd.getAdId(), (int)pausePosition);
                }
            }
        }else{
            if(mClipAd != null){
                if (mIsMidroll) {
                    Tracker.addTrackingDataEventMidrollEnd(mClipAd.getAdId());
                } else {
                    Tracker.addTrackingDataEventVideoEnded(mClipAd.getAdId());
                }
            }else if(mAd != null){
                if(mIsMidroll){
                    Tracker.addTrackingDataEventMidrollEnd(mAd.getAdId());
                }else {
                    Tracker.addTrackingDataEventVideoEnded(mAd.getAdId());
                }
            }
        }
    }

    /**
     * Returns true for back, app switch and home, and false for any other key. It also returns
     * true without tracking when there is no clip or no campaign id.
     */
    public boolean trackAdCanceled(int keyCode, boolean keyDownConsumed, long stopPosition) {
        boolean goBack = true;
        if(mClip != null && mCdefId != -1){
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // The cancel event is sent only when the key-down was consumed, but the midroll
                // abort and the pause are recorded either way.
                if(keyDownConsumed){
                    LiveTracker.trackAdCancel(mCdefId, mClip, "back", LiveTracker.isTrackOffline(mCdefId));
                }
                if (mIsMidroll) {
                    // The midroll abort takes the block and position from the static AdController
                    // counters, not from this instance's fields.
                    LiveTracker.trackMidrollAbort(mCdefId, mClip.getSlotId(), mClip.getEntry().getId(), AdController.midrollCounter, AdController.sPositionInBlock + 1, "/" + "back", LiveTracker.isTrackOffline(mCdefId));
                }
                handlePause((int)stopPosition);
            } else if (keyCode == KeyEvent.KEYCODE_APP_SWITCH) {
                if(keyDownConsumed){
                    LiveTracker.trackAdCancel(mCdefId, mClip, "appswitch", LiveTracker.isTrackOffline(mCdefId));
                }
                if (mIsMidroll) {
                    // App switch is reported with the abort reason "/home" while its cancel reason
                    // is "appswitch".
                    LiveTracker.trackMidrollAbort(mCdefId, mClip.getSlotId(),mClip.getEntry().getId(), AdController.midrollCounter, AdController.sPositionInBlock + 1, "/" + "home", LiveTracker.isTrackOffline(mCdefId));
                }
                handlePause((int)stopPosition);
            } else if (keyCode == KeyEvent.KEYCODE_HOME) {
                if(keyDownConsumed){
                    LiveTracker.trackAdCancel(mCdefId, mClip, "home", LiveTracker.isTrackOffline(mCdefId));
                }
                if (mIsMidroll) {
                    LiveTracker.trackMidrollAbort(mCdefId, mClip.getSlotId(),mClip.getEntry().getId(), AdController.midrollCounter, AdController.sPositionInBlock + 1, "/" + "home", LiveTracker.isTrackOffline(mCdefId));
                }
                handlePause((int)stopPosition);
            }else{
                goBack = false;
            }
        }
        return goBack;
    }

    /**
     * Reports a player error to both LiveTracker and Tracker. It is skipped when there is no clip
     * or no campaign id.
     */
    public void trackAdPlayerError(final String errorMsg) {
        if (mClip != null && mCdefId != -1) {
            // !mIsMidroll and mIsMidroll are passed as two separate flags, with a constant false
            // after them.
            LiveTracker.trackAdViewError(mClip, mCdefId, errorMsg, !mIsMidroll, mIsMidroll, false, LiveTracker.isTrackOffline(mCdefId));
            Tracker.addTrackingErrorEvent("VIDEO_ERROR", "" + mCdefId, errorMsg);
        }
    }
}
