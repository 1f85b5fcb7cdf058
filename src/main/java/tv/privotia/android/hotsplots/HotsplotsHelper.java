/*
 * Tracks whether the device is on a cache host network and uses that state to decide which clips,
 * slots and channels are offered and where their URLs point. checkHotsplotsStatus starts a check,
 * and its result arrives in onStatusSuccess or onStatusFailure. Both replace the shared state
 * (connection flag, ids, cached clips per slot), notify registered listeners and restart downloads
 * when a pid is set. The filter and URL methods only read that state. setPlaylistParsed prunes
 * slots without matching clips, resets the catalog and closes the connecting dialog that
 * checkAndShowDialog created through the nested ConnectionDlgInfo.
 */
package tv.privotia.android.hotsplots;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.R;
import tv.privotia.android.api.catalog.Catalog;
import tv.privotia.android.api.util.InstantAppHelper;
import tv.privotia.android.controller.AppInfoController;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.core.data.catalog.Channel;
import tv.privotia.android.core.data.catalog.Slot;
import tv.privotia.android.gui.App;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.playlist.data.Entry;
import tv.privotia.android.util.Tracker;
import tv.privotia.android.util.error.ErrorCallback;
import tv.privotia.android.util.error.ErrorHandler;

/**
 * Singleton checking with the Hotsplots network if we are in Hotsplots mode or not
 */
public class HotsplotsHelper {
    /**
     * Single shared instance, created eagerly when the class loads and returned by getInstance.
     */
    public static HotsplotsHelper sInstance = new HotsplotsHelper();

    /**
     * onStatusSuccess calls onHotsplotsResponse on each registered listener, and onStatusFailure
     * calls onHotsplotsFailure.
     */
    public interface HotsplotsHelperListener {
        void onHotsplotsResponse();
        void onHotsplotsFailure();
    }

    public String mHotspoltsId;
    public String mRegisterGroupId;
    /**
     * A copy-on-write list lets listeners be added or removed while a notification loop iterates
     * over it, without a ConcurrentModificationException.
     */
    public List<HotsplotsHelperListener> mListeners = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Set true only in onStatusSuccess and false only in onStatusFailure; most other methods are
     * gated on it.
     */
    public boolean mIsConnectedToHotsplots;
    /**
     * Blocks a second check from starting; cancelCheck and both status callbacks clear it.
     */
    public boolean mCheckInProgress = false;

    public String mAvailableSlotIdAsString = "";
    /**
     * Keys are the numeric slot ids from the last successful status, and values are the cached
     * clip ids for each slot. onStatusSuccess replaces the whole map and setPlaylistParsed prunes
     * it.
     */
    public Map<String, List<String> > mAvailableClipsPerSlot = new HashMap<>();

    /**
     * 24 hours in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    public static final long PLAYLIST_PARSE_STATE_LIFETIME = 24 * 60 * 60 * 1000;
    /**
     * 0 means never parsed; setPlaylistParsed stores the current time when connected, or 1
     * otherwise.
     */
    public long playlistLastTimeParsed = 0;

    /**
     * Created by checkAndShowDialog and closed from setPlaylistParsed; null when no dialog is
     * needed.
     */
    public ConnectionDlgInfo mConnectingDlg;

    public static HotsplotsHelper getInstance() {
        return sInstance;
    }

    public String getHotsplotsId() {
        // The id is reported only while connected, and an empty string is returned otherwise.
        if (mIsConnectedToHotsplots && mHotspoltsId != null) {
            return mHotspoltsId;
        }

        return "";
    }

    public String getRegisterGroupId() {
        if (mRegisterGroupId != null) {
            return mRegisterGroupId;
        }

        // Fallback when no group has been received, or after onStatusFailure cleared it.
        return "unknown";
    }

    public boolean isHotsplotsConnection() {
        return mIsConnectedToHotsplots;
    }

    /**
     * Playable if the entry's download state equals 2, if not connected, or if the cache host
     * lists the clip for this slot.
     */
    public boolean isClipPlayable(String slotId, Clip clip) {
        return clip.getEntry().getDownloadState() == 2
                || !isHotsplotsConnection()
                || isClipAvalableAtCachehost(slotId, clip.getClipId());
    }

    // check if clip is already on cache host, used when clip is not loaded
    private boolean isClipAvalableAtCachehost(String slotId, String clipId) {
        if (clipId == null || slotId == null) {
            return false;
        }

        // Clip ids are reduced to the text between "/c_" and the next "s", e.g. "/c_123s4" gives
        // "123", to match the ids stored per slot. Ids without that shape are compared unchanged.
        int startIndex = clipId.indexOf("/c_");
        // The search for "s" starts after the three prefix characters, and endIndex > startIndex
        // also rules out -1 when no "s" follows.
        int endIndex = startIndex != -1 ? clipId.indexOf("s", startIndex + 3) : -1;
        if (startIndex != -1 && endIndex > startIndex) {
            clipId =  clipId.substring(startIndex + 3, endIndex);
        }

        // A slot with no entry gives false, and null ids in its list are skipped.
        List<String> allClips = mAvailableClipsPerSlot.get(slotId);
        if (allClips != null) {
            for (String id : allClips) {
                if (id != null && id.equals(clipId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void addListener(HotsplotsHelperListener listener) {
        // Null and duplicate listeners are ignored, so each listener is notified once per event.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(HotsplotsHelperListener listener) {
        mListeners.remove(listener);
    }

    public void checkHotsplotsStatus() {

        // Returns without touching mCheckInProgress when the configuration disables the feature.
        if (!AppConfiguration.getInstance().supportsHotsplots()) {
            return;
        }

        // start a new check unless one is already running
        if (!mCheckInProgress) {
            mCheckInProgress = true;
            HotsplotsCheck.getInstance().check();
        }
    }

    /**
     * Clearing the flag lets the next checkHotsplotsStatus start a fresh check.
     */
    public void cancelCheck() {
        HotsplotsCheck.getInstance().cancel();
        mCheckInProgress = false;
    }

    public boolean isSlotAvalableAtCachehost(Slot slot) {
        // Needs a live connection, the slot id among the cached-clip keys and a passing location
        // rule.
        return mIsConnectedToHotsplots && slot != null && mAvailableClipsPerSlot.keySet().contains(slot.getId()) && isAllowedInLocation(slot);
    }

    /**
     * Static so it can also filter slots while not connected.
     */
    public static boolean isAllowedInLocation(Slot slot) {
        String location = Cache.getProps().getServerLocation();

        if (location == null || location.trim().length() == 0) {
            return true;    //unknown location
        }

        String locals = slot.getLocals();
        if (locals == null || locals.trim().length() == 0) {
            return true;    //all allowed
        }

        // Plain substring test: location "DE" with locals "DE,AT" allows the slot.
        return locals.contains(location);
    }

    public String getAvailableSlotIds() {
        // Reads as empty while not connected.
        return isHotsplotsConnection() ? mAvailableSlotIdAsString : "";
    }

    private Map<String, List<String>> getAvailableClipsPerSlot() {
        return mAvailableClipsPerSlot;
    }

    public String getCachedClipsAsString() {
        // String representation is 'slotId:clipId1,clipId2;slotId2:clipId2'
        Map<String, List<String>> availableSlotsAndClips = getAvailableClipsPerSlot();
        StringBuilder clips = new StringBuilder();

        for (String slotId : availableSlotsAndClips.keySet()) {
            List<String> ids = availableSlotsAndClips.get(slotId);

            boolean firstHandledClip = true;
            for (String clipId : ids) {
                Clip clip = Cache.getClipFromClipId(clipId);
                // Only clips not fully downloaded are listed: no cached clip, no entry, or a
                // download state other than 2. For example, slot "5" holding downloaded clip "a"
                // and pending clip "b" gives "5:b", and a slot whose clips are all downloaded adds
                // nothing.
                if (clip == null || clip.getEntry() == null
                        || clip.getEntry().getDownloadState() != 2) {
                    // The first listed clip of a slot writes the "slotId:" prefix, preceded by ";"
                    // once earlier slots are written; later clips append ",clipId".
                    if (firstHandledClip) {
                        if (clips.length() > 0) {
                            clips.append(";");
                        }
                        clips.append(slotId);
                        clips.append(":");
                        clips.append(clipId);
                        firstHandledClip = false;
                    } else {
                        clips.append(",");
                        clips.append(clipId);
                    }
                }
            }
        }
        return clips.toString();
    }

    public void onStatusSuccess(StatusResponse response, String hotspotsId) {
        // The same hotspot id as the last success means the stored state still holds, so only the
        // flag is reset and listeners are not notified. hotspotsId must be non-null here.
        if (hotspotsId.equals(mHotspoltsId)) {
            //nothing to do here. Just mark check as ready
            mCheckInProgress = false;
            return;
        }

        //we need to parse the cached clips from service
        List<String> cachedClipIds = new ArrayList<>();
        Map<String, List<String>> cachedClipsPerSlot = new HashMap<>();
        // Only keys that are numeric after trimming are kept, and trimmed duplicates keep
        // whichever is met first. For example, " 12" and "12" both become "12", and only one of
        // their lists is stored. cachedClipIds collects the slot ids already seen.
        for (String rawSlotId : response.cachedClips.keySet()) {

            boolean addSlotToCachedSlots = false;
            String slotId = rawSlotId.trim();

            try {
                Long.parseLong(slotId);

                if (!cachedClipIds.contains(slotId)) {
                    cachedClipIds.add(slotId);
                    addSlotToCachedSlots = true;
                }
            } catch (NumberFormatException ex) {
                //not number => ignored
            }

            if (addSlotToCachedSlots) {
                cachedClipsPerSlot.put(slotId, response.cachedClips.get(rawSlotId));
            }
        }

        // The new state is written together inside the instance lock, the same lock the failure
        // path uses to clear it.
        synchronized(this) {
            mIsConnectedToHotsplots = true;
            mAvailableSlotIdAsString = "";
            if (mAvailableClipsPerSlot != null) {
                mAvailableClipsPerSlot.clear();
            }
            mAvailableSlotIdAsString = response.availableSlotIds;
            mAvailableClipsPerSlot = cachedClipsPerSlot;
            mHotspoltsId = hotspotsId;
            mRegisterGroupId = response.group;
        }

        Tracker.addClientUsageTrackingHotsplotsConnection(true);

        for (HotsplotsHelperListener listener : mListeners) {
            listener.onHotsplotsResponse();
        }

        // With a pid set and the check still flagged, downloads stop, unfinished entries are reset
        // and a manual download restarts so content comes through the cache host. Re-testing the
        // flag inside the lock lets only one caller perform the restart.
        if (Cache.getProps().getPid() != null
                && Cache.getProps().getPid().length() > 0
                && mCheckInProgress) {
            synchronized(this) {
                if (mCheckInProgress) {
                    DownloadController.getDownloadController().stopDownload();
                    Cache.setAllUnfinishedEntriesToZeroStateForHotsplots();
                    DownloadController.getDownloadController().startManualDownload(App.getInstance(), true);
                    mCheckInProgress = false;
                }
            }
        }
        // The flag ends cleared on every path, including when no pid is set.
        mCheckInProgress = false;
    }

    public void onStatusFailure() {
        // Nothing needs resetting when not previously connected, but listeners still hear of the
        // failure.
        if (!mIsConnectedToHotsplots) {
            // we were not on Hotsplots before, no further action is needed!
            for (HotsplotsHelperListener listener : mListeners) {
                listener.onHotsplotsFailure();
            }
            mCheckInProgress = false;
            return;
        }

        // Drops all cache host state so the getters fall back to their defaults: an empty id and
        // the group "unknown".
        synchronized (this) {
            mAvailableSlotIdAsString = "";
            if (mAvailableClipsPerSlot != null) {
                mAvailableClipsPerSlot.clear();
            }
            mRegisterGroupId = null;
            mHotspoltsId = null;
            mCheckInProgress = false;
            mIsConnectedToHotsplots = false;
        }

        for (HotsplotsHelperListener listener : mListeners) {
            listener.onHotsplotsFailure();
        }

        Tracker.addClientUsageTrackingHotsplotsConnection(false);

        if (Cache.getProps().getPid() != null && Cache.getProps().getPid().length() > 0) {
            // reset the downloads so missing content is loaded without the cache host
            DownloadController.getDownloadController().stopDownload();
            Cache.setAllUnfinishedEntriesToZeroStateForHotsplots();
            DownloadController.getDownloadController().startManualDownloadForUpdate();
        }
    }

    public String rewriteClipUrl(String url, boolean isPreview) {
        if (url == null) {
            return null;
        }

        if (isHotsplotsConnection()) {
            if (isPreview) {
                return null;
            }

            return "http://cachehost.example:8080" + Uri.parse(url).getPath();
        } else {
            return InstantAppHelper.rewriteUrl(url);
        }
    }

    public String getUrlFromEntry(Entry entry) {
        if (entry == null) {
            return "";
        }

        String url = "";
        if (isHotsplotsConnection() && allowUrlRewriteForEntry(entry)) {
            // entries allowed for rewriting are served from the cache host
            Uri rawUrl = Uri.parse(entry.getUrl());
            url = "http://cachehost.example:8080" + rawUrl.getPath();
        } else {
            // Off the cache host, clip entries keep their URL unchanged, while other entries pass
            // through the instant-app rewrite.
            url = !Entry.EntryType.isClip(entry) ? InstantAppHelper.rewriteUrl(entry.getUrl())
                    : entry.getUrl();
        }
        return url;
    }

    /**
     * Because && binds tighter than ||, the FALLBACK test limits only the economy-clip case. Any
     * listed type or a slot-preview URL qualifies on its own. entry.getUrl() must be non-null for
     * endsWith and contains.
     */
    public static boolean allowUrlRewriteForEntry(Entry entry) {

        // economy clips (unless fallback content is selected), the listed entry types
        // and slot previews may be rewritten

        return Entry.EntryType.isClip(entry) && entry.getUrl().endsWith("economy.mp4")
                && !AppInfoController.getManualContentType().equals("FALLBACK")
                || entry.getType() == 30
                || entry.getType() == 28
                || entry.getType() == 31
                || entry.getType() == 14
                || entry.getType() == 27
                || entry.getType() == 26
                || entry.getType() == 39
                || entry.getType() == 38
                || entry.getUrl().contains("/media/resources/slotPreview/");
    }

    /**
     * Mark the playlist as parsed, drop cache host slots without matching clips and close the connecting dialog
     */
    public void setPlaylistParsed() {
        if (isHotsplotsConnection()) {
            // This timestamp starts the 24-hour window that isPlaylistParsed checks.
            playlistLastTimeParsed = System.currentTimeMillis();

            // Removal waits until after the loop, because removing keys while iterating the keySet
            // would throw.
            List<String> slotsToRemove = new ArrayList<>();
            for (String slotId : mAvailableClipsPerSlot.keySet()) {
                tv.privotia.android.playlist.data.Slot foundSlot = Cache.getSlot(slotId);
                if (foundSlot == null) {
                    //slot is not on the root server
                    slotsToRemove.add(slotId);
                } else {
                    //slot is on root server, count its clips that are cached
                    List<String> cachedClips = new ArrayList<>(mAvailableClipsPerSlot.get(slotId));
                    int matchingClipsCount = 0;
                    for (Clip clip : foundSlot.getClips()) {
                        String clipId = clip.getClipId();
                        // Drops the first four characters and cuts at the first 's', so
                        // "abcd123s4" gives "123". Clip ids shorter than four characters throw
                        // StringIndexOutOfBoundsException.
                        String clipT = clipId.substring(4);
                        int sIndex = clipT.indexOf('s');
                        clipId = sIndex != -1 ? clipT.substring(0, sIndex) : clipT;
                        if (cachedClips.contains(clipId)) {
                            matchingClipsCount++;
                        }
                    }
                    // A slot survives as long as at least one of its clips matches.
                    if (matchingClipsCount == 0) {  //none of the clips matches
                        slotsToRemove.add(foundSlot.getId());
                    }
                }
            }
            for (String id : slotsToRemove) {
                mAvailableClipsPerSlot.remove(id);
            }

            // The catalog is reset so it rebuilds against the pruned slot set.
            Catalog.getInstance().reset();

        } else {
            // If a connection comes up later, 1 lies far more than 24 hours back, so
            // isPlaylistParsed stays false until a fresh parse.
            playlistLastTimeParsed = 1;
        }

        // close the dialog
        if (mConnectingDlg != null && mConnectingDlg.hasDlg()) {
            // Posted to the main looper so the dismissal runs on the UI thread, whichever thread
            // calls this method.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mConnectingDlg != null) {
                        mConnectingDlg.closeDlg();
                    }
                }
            });
        }
    }

    public boolean isPlaylistParsed() {
        // With playlistLastTimeParsed at 0 or 1, the difference far exceeds the lifetime, so the
        // result is false.
        return isHotsplotsConnection() && System.currentTimeMillis() - playlistLastTimeParsed <= PLAYLIST_PARSE_STATE_LIFETIME;
    }

    public ConnectionDlgInfo checkAndShowDialog(Activity activity) {
        // A dialog is shown only when connected without a fresh parse; otherwise the field is
        // cleared and null is returned.
        if (isHotsplotsConnection() && !isPlaylistParsed()) {
            // show dialog
            mConnectingDlg = new ConnectionDlgInfo(activity);

            // start update now
            if (!DownloadController.getDownloadController().isDownloading()) {
                DownloadController.getDownloadController().startManualDownloadForUpdate();
            }
        } else {
            mConnectingDlg = null;
        }

        return mConnectingDlg;
    }

    /**
     * A channel is kept once any sub-slot passes: the cache host check when connected, the
     * location check otherwise. The break adds each channel at most once.
     */
    public List<Channel> filterCatalogChannelList(List<Channel> data) {
        boolean isConnectedToHotsplots = isHotsplotsConnection();
        List<Channel> result = new ArrayList<>();
        for (Channel channel : data) {
            for (Slot slot: channel.getSubSlots()) {
                if (isConnectedToHotsplots) {
                    if (isSlotAvalableAtCachehost(slot)) {
                        result.add(channel);
                        break;
                    }
                } else {
                    if (isAllowedInLocation(slot)) {
                        result.add(channel);
                        break;
                    }
                }
            }
        }
        return result;
    }

    public List<Slot> filterSlotListForHotsplotsAndInstantAppAndLocation(List<Slot> data) {
        List<Slot> result = new ArrayList<>();
        boolean isConnectedToHotsplots = isHotsplotsConnection();
        Context context = App.getInstance().getApplicationContext();
        for (Slot slot: data) {
            String id = slot.getString("id");

            if (!isAllowedInLocation(slot)) {
                continue;
            }

            // non-video slots only if the app supports audio playback
            boolean isVideoSlot = "v".equals(slot.getContentType());
            if (!isVideoSlot && !InstantAppHelper.isSupportedInstantAppFeature(context, InstantAppHelper.Feature.PlayAudio)) {
                continue;
            }

            if (isConnectedToHotsplots) {
                // While connected, a slot also needs locally loaded clips or a cache host copy;
                // otherwise every slot that passed the earlier checks is kept.
                if (Cache.isSlotAvailableAndHasLoadedClips(id) || isSlotAvalableAtCachehost(slot)) {
                    result.add(slot);
                }
            } else {
                result.add(slot);
            }
        }

        return result;
    }

    /**
     * Shows a non-cancelable connecting dialog and registers with ErrorHandler so an error swaps
     * it for a retry dialog. Weak references hold the activity and the dialog.
     */
    public static class ConnectionDlgInfo implements ErrorCallback {
        public WeakReference<AlertDialog> mDlg;
        public WeakReference<Activity> mActivity;

      public ConnectionDlgInfo(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);
            showDlg(activity);
            // Registering after the dialog is shown means any error reported from now on reaches
            // onError.
            ErrorHandler.getInstance().addCallback(this);
        }

        public boolean hasDlg() {
            return mDlg != null && mDlg.get() != null;
        }

        private void showDlg(Activity activity) {
            AlertDialog dlg = new AlertDialog.Builder(activity)
                    .setMessage(R.string.hotspot_connecting_msg)
                    .setCancelable(false).create();
            mDlg = new WeakReference<>(dlg);
            dlg.show();
        }

        private void hideDlg() {
            AlertDialog dlg = mDlg != null ? mDlg.get() : null;
            if (dlg != null && dlg.isShowing()) {
                dlg.dismiss();
            }
            // Nulling mDlg marks the dialog gone, so onError and the retry button do nothing until
            // a new dialog is stored.
            mDlg = null;
            ErrorHandler.getInstance().removeCallback(this);
        }

        public void closeDlg() {
            hideDlg();
            ErrorHandler.getInstance().removeCallback(this);
        }

        @Override
        public void onError(final tv.privotia.android.util.error.Error error) {
            // on error show new message with retry button
            if (mDlg != null) {
                hideDlg();

                // The error dialog is built on the main looper, and only if the activity is still
                // reachable.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = mActivity != null ? mActivity.get() : null;
                        if (activity != null) {
                            Context context = App.getInstance().getApplicationContext();
                            String message = context.getString(R.string.hotspot_connecting_error_msg, error.getType());
                            AlertDialog.Builder builder =  new AlertDialog.Builder(activity)
                                    .setMessage(message)
                                    .setCancelable(false);
                            builder.setPositiveButton(R.string.hotspot_connecting_error_retry_action, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //retry update
                                    if (mDlg != null) {
                                        hideDlg();
                                        DownloadController.getDownloadController().startManualDownloadForUpdate();
                                        Activity activity = mActivity != null ? mActivity.get() : null;
                                        if (activity != null) {
                                            showDlg(activity);
                                            ErrorHandler.getInstance().addCallback(ConnectionDlgInfo.this);
                                        }
                                    }
                                }
                            });

                            AlertDialog dlg = builder.create();
                            // Storing the error dialog in mDlg lets closeDlg and the retry button
                            // dismiss it.
                            mDlg = new WeakReference<>(dlg);
                            dlg.show();
                        }
                    }
                });
            }
        }
    }
}
