/*
 * Decides which clip plays next or before the current one, and whether a given video URL may play
 * on the current connection. getPlaylistSlots filters the cached slots down to booked or
 * subscribed ones that are still valid and, for tiles, displayable. computeNextClip flattens their
 * clips in order and walks them to find the clip after the one playing, wrapping to the first
 * eligible clip. A history stack fed by addToHistory drives computePrevClip, which pops entries as
 * it goes. next and previous only forward to one registered callback, and the shared singleton
 * holds the metered-connection permission that the playability checks read.
 */
package tv.privotia.android.api.player;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import tv.privotia.android.api.links.DeepLinkManager;
import tv.privotia.android.controller.AdController;
import tv.privotia.android.controller.SlotUtilController;
import tv.privotia.android.controller.StateController;
import tv.privotia.android.gui.App;
import tv.privotia.android.playlist.data.Ad;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.playlist.data.Slot;
import tv.privotia.android.util.Util;

public class PlaybackManager implements PrivotiaPlayback {
    /**
     * Created eagerly; every caller of getInstance shares the history, the callback and the
     * metered flag.
     */
    public static PlaybackManager ourInstance = new PlaybackManager();
    /**
     * Loaded lazily from the app's default preferences on first use, so App must be initialized
     * before any preference is read.
     */
    public SharedPreferences mSharedPreferences;

    /**
     * Clips are pushed as they play, with consecutive duplicates of one clip id skipped;
     * computePrevClip consumes entries by popping them.
     */
    public Stack<Clip> history = new Stack<>();
    public PlaybackCallback mCallback;
    /**
     * When true, playability checks and next-clip selection ignore whether the connection allows
     * loading clips.
     */
    public boolean         mAllowMeteredConnection = false;

    public static PlaybackManager getInstance() {
        return ourInstance;
    }

    private SharedPreferences getSharedPreferences() {
        if (mSharedPreferences == null) {
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        }
        return mSharedPreferences;
    }

    public boolean isAutoPlay() {
        // Reads the "autoskip" preference, which defaults to true when it has never been set.
        return getSharedPreferences().getBoolean("autoskip", true);
    }

    /**
     * Returns a new list. A tile slot is dropped if its deep link can't be handled, during an
     * ad-free timeslot, or if its ad isn't showable on this connection. Any slot past its
     * validUntil time, or not booked or subscribed, is dropped too.
     */
    static public List<Slot> getPlaylistSlots() {
        List<Slot> playlistSlots = Cache.getSlots();
        List<Slot> list = new ArrayList<>();
        for (Slot slot : playlistSlots) {
            if (slot.isTile()) {
                String tileUrl = slot.getTileUrl();
                if (DeepLinkManager.isDeepLink(tileUrl) && !DeepLinkManager.canHandleDeepLink(tileUrl, true)){
                    continue;
                }
                if (AdController.isAdFreeTimeslot()) {
                    continue;
                }
                //check, if the ad is ok for current connection
                Ad ad = Cache.getAd(slot.getId().replace("c", ""));
                if (ad != null && !AdController.isAdShowableForCurrentConnection(ad)) {
                    continue;
                }
            }
            //check if slot ist expired
            if (slot.getValidUntil() != null && Util.currentDateAfter(slot.getValidUntil().getTime())) {
                continue;
            }
            if (StateController.SlotState.isBookedOrSubscribed(slot)) {
                list.add(slot);
            }
        }
        return list;
    }

    /**
     * Pops history until it finds a clip whose id differs from srcClipId and that has an entry,
     * then re-reads that clip from the cache by entry id. Popped entries are discarded even when
     * skipped, and a cache miss keeps the loop going; the result is null once history is empty.
     */
    public Clip computePrevClip(String srcClipId) {
        Clip result = null;
        while (result == null && !history.empty()) {
            Clip cachedClip=history.pop();
            if (srcClipId.equals(cachedClip.getClipId()) == false && cachedClip.getEntry() != null) {
                result = Cache.getClipFromClipId(cachedClip.getEntry().getId());
            }
        }
        return result;
    }

    @Override
    public String computeNextVideoId(String srcVideoId, String src2VideoId) {
        // Same search as computeNextClip, reduced to the clip id, or null when no clip qualifies.
        Clip clip = computeNextClip(srcVideoId, src2VideoId);
        if (clip != null) {
            return clip.getClipId();
        }
        return null;
    }

    // find next clip, where src2ClipId is the currently playing on
    public Clip computeNextClip(String srcClipId, String src2ClipId) {
        // playlist_order "1" skips clips with a positive saved position and "2" keeps only clips
        // of slot srcClipId; any other value, including the default "0", keeps all (see
        // checkClip).
        String playlistOrder = getSharedPreferences().getString("playlist_order", "0");
        List<Slot> playlistSlots = getPlaylistSlots();

        ArrayList<Clip> clipList = new ArrayList<Clip>();
        for (Slot slot : playlistSlots) {
            // A slot contributes its clips when it is booked or subscribed with a sync mode above
            // zero, or when its id equals srcClipId, which acts as a slot id here.
            if ((StateController.SlotState.isBookedOrSubscribed(slot) && slot.getSyncMode() > 0) || slot.getId().equals(srcClipId)) {
                List<Clip> clips = slot.getClips();
                // Sorting works on a copy, so the slot's own clip list keeps its order.
                ArrayList<Clip> clipListWorkaround = new ArrayList<>(clips);

                if (slot.isAllactivated()) {
                    SlotUtilController.sortAllactivatedClipList(clipListWorkaround, slot.isAllactivatedCatchup());
                }
                for (Clip clip : clipListWorkaround) {
                    if (!clip.isDeleted()) {
                        clipList.add(clip);
                    }
                }
            }
        }
        Clip nextClip = null;
        Clip firstClipEver = null; // if we cannot find any next we start from the beginning
        Clip tmp;
        boolean currentClipFound = false;
        // Wi-Fi status is read once, before the loop, rather than once per clip.
        boolean mayLoadClips = Util.isWifiNoActiveCheck();

        for (Iterator<Clip> iter = clipList.iterator(); iter.hasNext();) {
            tmp = iter.next();

            // The playing clip is matched by its entry's local URL, not by clip id; it is never
            // chosen itself and only marks that the next eligible clip wins.
            if (tmp.getEntry().getLocalUrl().equals(src2ClipId)) {
                currentClipFound = true;
                continue;
            }

            // A clip is considered only if its entry is downloaded (state 2) or clips may be
            // loaded now, through Wi-Fi or the metered permission.
            if (tmp.getEntry().getDownloadState() == 2 || mayLoadClips || mAllowMeteredConnection) {
                //continue and search for the next if last clip was set
                if ((tmp.getSlot().getSlotState() != 2)
                        && !tmp.isDeleted()
                        && (tmp.getEntry().getManualDownloadState() != 1)
                        && checkClip(tmp, playlistOrder, srcClipId)) {
                    // Example: eligible clips A, B (current), C give C. If the current clip is
                    // last, or not in the list, no clip follows it and the first eligible clip, A,
                    // is used instead.
                    if (currentClipFound) {
                        nextClip = tmp;
                        break;
                    }
                    if (firstClipEver == null) {
                        firstClipEver = tmp;
                    }
                }
            }
        }
        // These local-URL checks keep the playing clip from being returned; when only the current
        // clip is eligible the result is null.
        if (nextClip != null && !nextClip.getEntry().getLocalUrl().equals(src2ClipId)) {
            return nextClip;
        } else if (firstClipEver != null && !firstClipEver.getEntry().getLocalUrl().equals(src2ClipId)) {
            return firstClipEver;
        }
        return null;
    }

    /**
     * extraParam is compared with the clip's slot id, and only for order "2".
     */
    private boolean checkClip(Clip clip, String order, String extraParam) {
        boolean checked = true;
        if ("1".equals(order)) {
            if (clip.getLastPos() > 0) {
                checked = false;
            }
        } else if ("2".equals(order)) {
            if (!clip.getSlotId().equals(extraParam)) {
                checked = false;
            }
        }
        return checked;
    }

    @Override
    public boolean isCanDoLiveStream(boolean error) {
        // Live streaming is allowed when clips may be loaded or metered use has been permitted.
        return Util.canLoadClips(error) || mAllowMeteredConnection;
    }


    /**
     * Non-live privotia URLs with a local file can always play. Everything else needs a loadable
     * connection or metered permission.
     */
    public boolean isCanPlayClip(VideoPlayerUrl videoPlayerUrl, boolean error) {
        boolean result = false;
        if (videoPlayerUrl.isPrivotiaUrl() && videoPlayerUrl.isLiveStreaming() == false) {
            if (videoPlayerUrl.getLocalFile() != null) {
                // case local url file exist
                result = true;
            } else {
                // case noting play only if can load clips
                if (Util.canLoadClips(error) || mAllowMeteredConnection) {
                    result = true;
                }
            }
            // An entry with download state 2 but no local file makes the cache repair its loaded
            // states; any exception from that repair is swallowed, so the check still returns its
            // result.
            if (!videoPlayerUrl.isAd() && videoPlayerUrl.getClip().getEntry().getDownloadState() == 2) {
                if (videoPlayerUrl.getLocalFile() == null) {
                    // entry is marked loaded but has no local file
                    try {
                        Cache.fixEntryLoadedStateIsWrong();
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            if (Util.canLoadClips(error) || mAllowMeteredConnection) {
                result = true;
            }
        }
        return result;
    }


    // ================================= player management =================================

    public void addToHistory(Clip clip) {
        if (clip != null) {
            // Only the top of the stack is compared, so A, B, A keeps all three entries while A, A
            // collapses to one.
            Clip lastClip = history.empty() ? null : history.peek();
            if (lastClip == null || lastClip.getClipId().equals(clip.getClipId()) == false) {
                history.push(clip);
            }
        }
    }

    public Intent buildOpenSlotNextClipIntent(Activity activity, String srcClipId, String lastClipId, String scrPath) {
        Clip nextClip = computeNextClip(srcClipId, lastClipId);
        if (nextClip != null) {
            return DeepLinkManager.buildOpenSlotNextClipIntent(activity, nextClip.getSlotId(), nextClip.getClipId(), scrPath);
        }
        return null;
    }

    public Intent buildOpenSlotPrevClipIntent(Activity activity, String currentClipId, String scrPath) {
        Clip nextClip = computePrevClip(currentClipId);
        if (nextClip != null) {
            // The previous clip is opened through the same next-clip deep link builder, using the
            // slot and clip id of the history entry.
            return DeepLinkManager.buildOpenSlotNextClipIntent(activity, nextClip.getSlotId(), nextClip.getClipId(), scrPath);
        }
        return null;
    }

    public boolean hasNext() {
        // Always true; whether a next clip exists is only known from computeNextClip returning
        // non-null.
        return true;
    }

    public boolean hasPrev() {
        // True while history holds entries, though computePrevClip can still return null if every
        // remaining entry is the current clip or lacks an entry.
        return !history.empty();
    }

    public void next() {
        if (mCallback != null) {
            mCallback.onNextClip();
        }
    }

    public void previous() {
        if (mCallback != null) {
            mCallback.onPreviousClip();
        }
    }

    public void addPlaybackCallback(PlaybackCallback callback) {
        // Only one callback is held, so registering a new one replaces the previous one.
        this.mCallback = callback;
    }

    /**
     * Clears only when the given callback is the one registered, so an older owner can't
     * unregister a newer callback.
     */
    public void removePlaybackCallback(PlaybackCallback callback) {
        if (callback == this.mCallback) {// caution don't use equals, we use == here
            this.mCallback = null;
        }
    }

    public void setAllowMeteredConnection(boolean allow) {
        this.mAllowMeteredConnection = allow;
    }

    public interface PlaybackCallback {

        public void onNextClip();

        public void onPreviousClip();
    }
}
