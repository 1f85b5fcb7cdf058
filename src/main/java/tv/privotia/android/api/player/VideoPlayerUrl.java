/*
 * Describes one playable item for the video player: a cached clip, an ad shown around a clip (a
 * cached ad or a smartclip ad), or a live stream. Each constructor writes its inputs as query
 * parameters on the fixed placeholder URL, so the resulting Uri can later be handed to the Uri
 * constructor, which reads them back in readFromUri and repeats the same lookup. The read methods
 * consult Cache, VideoAdManager and FileSystemController to choose between a downloaded local file
 * and a remote URL, and set mIsStreaming to match. Getters then expose that result, and
 * getShowSkipAdAt works out when the skip control appears.
 */
package tv.privotia.android.api.player;

import android.net.Uri;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;

import tv.privotia.android.api.ads.VideoAdManager;
import tv.privotia.android.controller.AdController;
import tv.privotia.android.controller.FileSystemController;
import tv.privotia.android.controller.StateController;
import tv.privotia.android.hotsplots.HotsplotsHelper;
import tv.privotia.android.playlist.data.Ad;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.playlist.data.Entry;
import tv.privotia.android.playlist.data.Slot;
import tv.privotia.android.smartclip.ClipAd;

public class VideoPlayerUrl implements PrivotiaUrl {

    /**
     * Only the query parameters of this URL carry data; readFromUri reads nothing else from it.
     */
    public static final String DUMMY_URL = "http://m.videoapp.example/m.mp4";
    /**
     * Lower bound in milliseconds for the skip offset returned by getShowSkipAdAt.
     */
    public static final int FIVE_SECS_IN_MIL = 1000 * 5;

    public Uri mUri = null;

    public String mSlotId = null;
    public String mClipId = null;
    public Clip mClip = null;

    public Uri mRemoteUrl = null;
    public Uri mRemoteStreamingUrl = null;
    public File mLocalFile = null;
    public boolean mIsCrypted = false;
    public boolean mIsStreaming;
    public boolean mIsLocalCrypted = false;

    /* ad stuff */
    public Ad mAd = null;
    public String mClipAdId = null;
    /**
     * -1 is the default; getType reads values of 0 or more as midroll, -2 as presenter and
     * anything else as preroll.
     */
    public int mMidrollBlock = -1;
    public int mPosInBlock = 0;
    /**
     * Holds milliseconds despite its name, because both ad readers multiply the entry's seconds by
     * 1000.
     */
    public long mAdSkipOffsetSec;
    /**
     * readAdData sets -1 to mean no percentage; it stays 0 when no ad data is read.
     */
    public long mAdSkipOffsetPercent;

    /* live stream stuff */
    public String mLiveStreamUrl;
    public String mLiveStreamId;
    public String mLoaction;

    /**
     * Plain clip playback. The location parameter is left out when location is null, and
     * readClipData returns early if either id is null.
     */
    public VideoPlayerUrl(String clipId, String slotId, String location) {
        super();
        mSlotId = slotId;
        mClipId = clipId;
        mLoaction = location;
        if (mLoaction == null) {
            mUri = Uri.parse(DUMMY_URL + "?clipId=" + mClipId + "&slotId=" + mSlotId);
        } else {
            mUri = Uri.parse(DUMMY_URL + "?clipId=" + mClipId + "&slotId=" + mSlotId + "&location=" + location);
        }
        readClipData();
    }

    public VideoPlayerUrl(Uri uri) {
        super();
        readFromUri(uri);
    }

    /**
     * clip and ad must be non-null because their ids are read directly. block and pos are stored
     * before readAdData runs.
     */
    public VideoPlayerUrl(Clip clip, Ad ad, int block, int pos, String location) {
        super();
        if (location != null) {
            mUri = Uri.parse(DUMMY_URL + "?clipId=" + clip.getClipId() + "&slotId=" + clip.getSlotId() + "&adId="
                    + ad.getAdId() + "&block=" + block + "&pos=" + pos + "&location=" + location);
        } else {
            mUri = Uri.parse(DUMMY_URL + "?clipId=" + clip.getClipId() + "&slotId=" + clip.getSlotId() + "&adId="
                    + ad.getAdId() + "&block=" + block + "&pos=" + pos);
        }

        mMidrollBlock = block;
        mPosInBlock = pos;
        mLoaction = location;
        readAdData(clip.getClipId(), clip.getSlotId(), ad.getAdId());
    }

    // for smartclips
    public VideoPlayerUrl(Clip clip, String clipAd, int block, int pos, String location) {
        super();
        if (location != null) {
            mUri = Uri.parse(DUMMY_URL + "?clipId=" + clip.getClipId() + "&slotId=" + clip.getSlotId() + "&clipAdId="
                    + clipAd + "&block=" + block + "&pos=" + pos + "&location=" + location);
        } else {
            mUri = Uri.parse(DUMMY_URL + "?clipId=" + clip.getClipId() + "&slotId=" + clip.getSlotId() + "&clipAdId="
                    + clipAd + "&block=" + block + "&pos=" + pos);
        }

        mMidrollBlock = block;
        mPosInBlock = pos;
        mLoaction = location;
        readClipAdData(clip.getClipId(), clip.getSlotId(), clipAd);
    }

    /**
     * When liveStreamId is null, uri is treated as a placeholder URL to parse. Otherwise the
     * stream URL is URL-encoded so that its own query characters stay inside the single
     * liveStreamUrl parameter.
     */
    public VideoPlayerUrl(Uri uri, String slotId, String liveStreamId) {
        super();
        if (liveStreamId == null) {
            readFromUri(uri);
        } else {
            mLiveStreamUrl = uri.toString();
            mLiveStreamId = liveStreamId;
            mSlotId = slotId;
            mUri = Uri.parse(DUMMY_URL + "?liveStreamId=" + mLiveStreamId + "&liveStreamUrl="
                    + URLEncoder.encode(mLiveStreamUrl) + "&slotId=" + mSlotId);
        }
    }

    /**
     * searchId is clipId up to the first "_t" if there is one, otherwise up to the first "."; for
     * example "abc_t1.mp4" and "abc.mp4" both give "abc". A clipId with neither makes substring
     * throw.
     */
    private Clip findClip(String slotId, String clipId) {
        /* first find this clip (might be a replaced clip) */
        boolean isTrailer = false;
        int idx = clipId.indexOf("_t");
        if (idx >= 0) {
            isTrailer = true;
        }
        String searchId;
        if (isTrailer) {
            searchId = clipId.substring(0, idx);
        } else {
            searchId = clipId.substring(0, clipId.indexOf("."));
        }
        Clip retClip = Cache.getClipFromEntryId(clipId);
        if (retClip == null) {
            retClip = Cache.getClipFromEntryId(clipId);
            if (retClip == null) {
                /* not found in cache - search through the clips of the actual slot */
                Slot slot = Cache.getSlot(slotId);
                if (slot != null) {
                    for (Clip clip : slot.getClips()) {
                        if (searchId.equals(clip.getClipId().substring(0, clip.getClipId().indexOf("_t")))) {
                            retClip = clip;
                            break;
                        }
                    }
                }
            }
        }
        return retClip;
    }

    /**
     * Resolves a cached ad and its clip. A downloaded file (state 2, present under the root named
     * by the ad id) is used only if the ad is showable on the current connection and its entry
     * type is 14. Using it records the showing and persists it through Cache.updateAds.
     */
    private void readAdData(String clipId, String slotId, String adId) {
        mAd = Cache.getAd(adId);
        /* Check if clip exists */
        mClip = findClip(slotId, clipId);

        mIsStreaming = false;
        if (mAd != null && mAd.getEntry() != null) {
            // Converts seconds to milliseconds, e.g. 7 becomes 7000.
            mAdSkipOffsetSec = mAd.getEntry().getAdSkipOffsetSec() * 1000;
            // With -1, getShowSkipAdAt returns mAdSkipOffsetSec directly once it reaches 5 s.
            mAdSkipOffsetPercent = -1;

            String fname = FileSystemController.getRoot() + mAd.getAdId();
            File vid = new File(fname);
            if (mAd.getEntry().getDownloadState() == 2 && vid.exists()) {
                if (AdController.isAdShowableForCurrentConnection(mAd)) {
                    if (mAd.getEntry().getType() == 14) {
                        mAd.setLastShownTime(System.currentTimeMillis());
                        mAd.incShownThisDayCount();
                        Cache.updateAds();
                        mLocalFile = vid;
                    }
                }
            } else {
                // The download state is reset to 0 when the file is missing or the entry is not in
                // state 2.
                Cache.setDownloadState(mAd.getEntry(), 0);
            }
        }
        // No usable local file, so a type 14 ad streams from its entry URL instead.
        if (mLocalFile == null && (mAd != null && mAd.getEntry() != null)) {
            if (mAd.getEntry().getType() == 14) {
                mIsStreaming = true;
                mRemoteUrl = Uri.parse(mAd.getEntry().getUrl());
            }
        }
    }

    /**
     * Uses the cached file when it exists on disk. Otherwise it streams the getImageUrl address as
     * rewritten by HotsplotsHelper. If the ad or its entry is missing, no source is set and
     * mIsStreaming stays false.
     */
    private void readClipAdData(String clipId, String slotId, String clipAd) {
        /* Check if clip exists */
        mClip = findClip(slotId, clipId);

        ClipAd ad = VideoAdManager.getInstance().getClipAd(clipAd);

        if (ad != null && ad.getAd() != null && ad.getAd().getEntry() != null) {
            mAdSkipOffsetPercent = ad.getSkipOffsetPercent();
            mAdSkipOffsetSec = ad.getAd().getEntry().getAdSkipOffsetSec() * 1000;
            if (ad.getCachedLocalUrl() != null) {
                String fname = FileSystemController.getRoot() + ad.getCachedLocalUrl();
                File vid = new File(fname);
                if (vid.exists()) {
                    mLocalFile = vid;
                    mIsStreaming = false;
                } else {
                    String remoteUrl = HotsplotsHelper.getInstance().rewriteClipUrl(ad.getImageUrl(), false);
                    mRemoteUrl = Uri.parse(remoteUrl);
                    mIsStreaming = true;
                }
            } else {
                String remoteUrl = HotsplotsHelper.getInstance().rewriteClipUrl(ad.getImageUrl(), false);
                mRemoteUrl = Uri.parse(remoteUrl);
                mIsStreaming = true;
            }
        }
    }

    /**
     * The remote URL comes from the entry URL and the streaming URL from surl, each rewritten by
     * HotsplotsHelper. A downloaded file in state 2 takes precedence over both and clears
     * mIsStreaming.
     */
    private void readClipData() {
        if (mClipId == null || mSlotId == null) {
            return;
        }

        /* Check if clip exists */
        mClip = findClip(mSlotId, mClipId);
        if (mClip == null) {
            return;
        }

        String remoteUrl = HotsplotsHelper.getInstance().rewriteClipUrl(mClip.getEntry().getUrl(), false);
        mRemoteUrl = Uri.parse(remoteUrl);
        remoteUrl = HotsplotsHelper.getInstance().rewriteClipUrl(mClip.getEntry().getSurl(), true);
        // A streaming URL that is not http(s) is dropped, so getRemoteStreamingUrl falls back to
        // mRemoteUrl.
        if (remoteUrl != null && remoteUrl.startsWith("http")) {
            mRemoteStreamingUrl = Uri.parse(remoteUrl);
        } else {
            mRemoteStreamingUrl = null;
        }
        mIsStreaming = true;
        String fname = FileSystemController.getRoot() + mClip.getEntry().getLocalUrl();
        File vid = new File(fname);
        if (vid.exists() && mClip.getEntry().getDownloadState() == 2) {
            mLocalFile = vid;
            mIsStreaming = false;
        }

        mIsCrypted = mClip.getEntry().isCryped();
        // True only for entries that are not encrypted and whose type counts as a clip.
        mIsLocalCrypted = !mClip.getEntry().isCryped() && Entry.EntryType.isClip(mClip.getEntry());
    }

    /**
     * A liveStreamUrl parameter selects live mode. Otherwise adId takes precedence over clipAdId,
     * which takes precedence over a plain clip. Any exception is swallowed, which leaves only the
     * fields set before the failure.
     */
    private void readFromUri(Uri uri) {
        mUri = uri;
        try {
            mLiveStreamId = mUri.getQueryParameter("liveStreamId");
            if (mLiveStreamId == null) {
                // This default is applied to non-live URLs as well.
                mLiveStreamId = "unkown";
            }
            mLiveStreamUrl = mUri.getQueryParameter("liveStreamUrl");
            if (mLiveStreamUrl != null) {
                mSlotId = mUri.getQueryParameter("slotId");
                if (mSlotId == null) {
                    mSlotId = "";
                }
            } else {

                mClipId = mUri.getQueryParameter("clipId");
                mSlotId = mUri.getQueryParameter("slotId");
                String adId = mUri.getQueryParameter("adId");
                mClipAdId = mUri.getQueryParameter("clipAdId");

                if (adId != null && mClipId != null && mSlotId != null) {
                    // block and pos are required here; parseInt on a missing value throws
                    // NumberFormatException, which is caught below, so readAdData is skipped.
                    mMidrollBlock = Integer.parseInt(mUri.getQueryParameter("block"));
                    mPosInBlock = Integer.parseInt(mUri.getQueryParameter("pos"));
                    mLoaction = mUri.getQueryParameter("location");
                    readAdData(mClipId, mSlotId, adId);
                } else if (mClipAdId != null && mClipId != null && mSlotId != null) {
                    mMidrollBlock = Integer.parseInt(mUri.getQueryParameter("block"));
                    mPosInBlock = Integer.parseInt(mUri.getQueryParameter("pos"));
                    mLoaction = mUri.getQueryParameter("location");
                    readClipAdData(mClipId, mSlotId, mClipAdId);
                } else if (mClipId != null && mSlotId != null) {
                    mLoaction = mUri.getQueryParameter("location");
                    readClipData();
                }
            }
        } catch (Exception e) {

        }

    }

    public Uri getUri() {
        return mUri;
    }

    public Uri getRemoteUrl() {
        return mRemoteUrl;
    }

    @Override
    public Uri getRemoteStreamingUrl() {
        // Prefers the dedicated streaming URL and otherwise falls back to the plain remote URL.
        return mRemoteStreamingUrl != null ? mRemoteStreamingUrl : mRemoteUrl;
    }

    public File getLocalFile() {
        return mLocalFile;
    }

    public String getLoaction() {
        return mLoaction;
    }

    /**
     * When no percentage applies and the absolute offset is at least 5 s, that offset is returned.
     * Otherwise the percentage of adDuration is compared with the absolute offset, and the result
     * is never below 5000 ms.
     */
    public long getShowSkipAdAt(long adDuration) {
        if (mAdSkipOffsetPercent == -1 && mAdSkipOffsetSec >= FIVE_SECS_IN_MIL) {
            return mAdSkipOffsetSec;
        }
        // Example: adDuration 30000 and 20 percent give 6000. With mAdSkipOffsetSec at 3000 the
        // next check returns 6000.
        long skipPercentTime = (adDuration * mAdSkipOffsetPercent) / 100;
        if (mAdSkipOffsetSec < FIVE_SECS_IN_MIL && skipPercentTime > FIVE_SECS_IN_MIL) {
            return skipPercentTime;
        }
        // If both values are at least 5 s, the smaller one wins; e.g. 8000 against 15000 gives
        // 8000. A percentage time under 5 s is replaced by the absolute offset.
        if (mAdSkipOffsetSec < skipPercentTime || skipPercentTime < FIVE_SECS_IN_MIL) {
            skipPercentTime = mAdSkipOffsetSec;
        }
        // Example: with -1 percent and a 3000 ms offset the percentage time is negative, so it
        // becomes 3000 and is raised to 5000.
        return skipPercentTime < FIVE_SECS_IN_MIL ? FIVE_SECS_IN_MIL : skipPercentTime;
    }

    @Override
    public boolean isPrivotiaUrl() {
        // Ad URLs also count here when their clip was found.
        return mLiveStreamUrl != null || mClip != null;
    }

    public String getLiveStreamUrl() {
        return mLiveStreamUrl;
    }

    public String getLiveStreamId() {
        return mLiveStreamId;
    }

    public boolean isLiveStreaming() {
        return mLiveStreamUrl != null;
    }

    public int getMidrollBlock() {
        return mMidrollBlock;
    }

    public int getPosInBlock() {
        return mPosInBlock;
    }

    public String getClipId() {
        return mClipId;
    }

    public int getClipPosition() {
        if (mClip != null) {
            return mClip.getLastPos();
        }
        return 0;
    }

    public Ad getAd() {
        return mAd;
    }

    public Clip getClip() {
        return mClip;
    }

    public String getSlotId() {
        return mSlotId;
    }

    /* true when this url points to an ad */
    public boolean isAd() {
        // Only readFromUri sets mClipAdId, and only readAdData sets mAd.
        return mClipAdId != null || mAd != null;
    }

    public boolean isCrypted() {
        return mIsCrypted;
    }

    @Override
    public boolean isHlsStreaming() {
        // HLS applies only to a clip that has an .m3u8 streaming URL and is not in download state
        // 2, the state readClipData treats as downloaded.
        if (mClip != null && mRemoteStreamingUrl != null
				&& mRemoteStreamingUrl.toString().endsWith(".m3u8")
				&& mClip.getEntry().getDownloadState() != 2) {
			return true;
		}
		return false;
	}

    public boolean isLocalCrypted() {
        return mIsLocalCrypted;
    }

    public boolean isStreaming() {
        return mIsStreaming;
    }

    @Override
    public boolean isNotLoaded() {
        // Applies only to slots in sync mode 2 whose last download error code is above 2.
        if (mClip != null) {
            if (mClip.getSlot() != null && mClip.getSlot().getSyncMode() == 2) {
                if (mClip.getEntry().getLastDownloadStateError() > 2) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isNotLoadedNoSpace() {
        if (mClip != null) {
            if (mClip.getSlot() != null && mClip.getSlot().getSyncMode() == 2) {
                // Error 4 also satisfies the check in isNotLoaded, so a true result here implies
                // isNotLoaded is true as well.
                if (mClip.getEntry().getLastDownloadStateError() == 4) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isTrackOffline() {
        Ad ad = getAd();
        // False for non-ad items, since getAd is null unless readAdData ran.
        return ad != null && ad.isShowInOffline();
    }

    /**
     * The checks run in order: first whether there is any ad at all, then the block value decides
     * between midroll, presenter and preroll.
     */
    public StateController.AdType getType() {
        if (mClipAdId == null && mAd == null)
            return StateController.AdType.NO_AD;
        if (mMidrollBlock >= 0)
            return StateController.AdType.MIDROLL_CLIP;
        if (mMidrollBlock == -2)
            return StateController.AdType.PRESENTER_CLIP;
        return StateController.AdType.PREROLL_CLIP;
    }

    @Override
    public String getCkey() {
        // Encryption key and method come from the clip entry; both are null when no clip was
        // resolved.
        if (mClip != null) {
            return mClip.getEntry().getCkey();
        }
        return null;
    }

    public String getCmethod() {
        if (mClip != null) {
            return mClip.getEntry().getCmethod();
        }
        return null;
    }

    public Slot getSlot() {
        if (mClip != null) {
            return mClip.getSlot();
        }
        return null;
    }

    @Override
    public String getVideoId() {
        return getClipId();
    }

    @Override
    public int getVideoPosition() {
        // Returns 0 when no clip was resolved, via getClipPosition.
        return getClipPosition();
    }

	/**
	 * Returns the clipAdId query parameter read by readFromUri; the constructors that skip
	 * readFromUri leave it null.
	 */
	public String getClipAdId() {
		return mClipAdId;
	}
}
