/*
 * Wraps one Clip for a slot's list and derives from its entry, slot and local file the display
 * text, image URLs, playback fraction and a download state. getDownloadState combines the slot's
 * sync mode, the file under FileSystemController.getRoot(), the entry's state codes and
 * DownloadController into a ClipDownloadState; getAction and the is…(loadState) helpers then map
 * that state to UI choices. A ClipData without a clip acts as an empty row, and getters such as
 * getId, getTime, getImageUrl and getPostionPercent dereference mClip without checking it.
 * update() swaps in the cached Clip with the same id so later calls see fresh data.
 */
package tv.privotia.android.gui.slot;

import java.io.File;
import java.util.List;

import tv.privotia.android.api.R;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.controller.FileSystemController;
import tv.privotia.android.controller.SlotUtilController;
import tv.privotia.android.gui.App;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.playlist.data.Entry;
import tv.privotia.android.playlist.data.Slot;
import tv.privotia.android.util.PreferenceManager;
import tv.privotia.android.util.Util;

public class ClipData {

    /**
     * The four Loaded values are the ones isClipLoaded accepts; together with NotLoadedNoSpace,
     * the Sheduled values and Loading they form the set isDeletable accepts.
     */
    public enum ClipDownloadState {
        LoadedManual,
        LoadedBookmark,
        LoadedReplacable,
        LoadedLifeTime,

        NotLoadedNoSpace,

        SheduledWaiting,
        SheduledNoWifi,
        SheduledOffline,

        Loading,

        RemovedFromStorage,
        Downloadable,
        Invisible,
        Unkown,
    }

    /**
     * Produced by getAction; the Bookmark_ values pair the base action with bookmarking for clips
     * that are not yet bookmarked.
     */
    public enum ClipActionState {
        None,
        Delete,
        Download,
        StopDownload,
        Bookmark_StopDownload,
        Bookmark_Delete,
    }

    /**
     * Null for the placeholder row built by the no-argument constructor; update() may replace it
     * with a newer cached instance.
     */
    public Clip mClip;
    /**
     * Set only through the two-argument constructor, which ClipDataModel.addPlayer uses for the
     * player row at index 0.
     */
    public boolean mIsPlayer = false;

    public ClipData(Clip clip) {
        mClip = clip;
    }

    public ClipData(Clip clip, boolean isplayer) {
        mIsPlayer = isplayer;
        mClip = clip;
    }

    public ClipData() {
    }

    /**
     * Builds the season/episode prefix only for slots where isAllactivated holds; with season "2"
     * and episode "5" it yields "<season text> 2, <episode text> 5". The texts come from string
     * resources.
     */
    private StringBuilder buildTitlePrefix() {
        StringBuilder prefix = new StringBuilder();
        if (mClip == null) {
            return prefix;
        }
        Slot slot = mClip.getSlot();
        if (slot != null && slot.isAllactivated()) {
            // Once the slot is allactivated, the entry is read without a null check.
            String season = mClip.getEntry().getSeason();
            if (season != null && season.trim().length() != 0) {
                prefix.append(App.getInstance().getApplicationContext().getString(R.string.ClipSeasonText));
                prefix.append(" ");
                prefix.append(season);
            }

            String episode = mClip.getEntry().getEpisode();
            if (episode != null && episode.trim().length() != 0) {
                // The comma is written only when a season part precedes the episode part.
                if (prefix.length() != 0) {
                    prefix.append(", ");
                }
                prefix.append(App.getInstance().getApplicationContext().getString(R.string.ClipEpisodeText));
                prefix.append(" ");
                prefix.append(episode);
            }
        }
        return prefix;
    }

    /**
     * Formats the entry's file length as minutes and zero-padded seconds: a length of 125 gives
     * min 2, sec 5, and so "2:05".
     */
    private String getClipDurationText(Clip clip) {
        String time;

        // Zero or negative lengths show "--:--" instead of a computed time.
        if (clip.getEntry().getFileLenght() <= 0) {
            time = "--:--";
        } else {
            long min = clip.getEntry().getFileLenght() / 60;
            long sec = clip.getEntry().getFileLenght() % 60;

            time = String.valueOf(sec);

            if (sec < 10) {
                time = "0" + time;
            }

            time = String.valueOf(min) + ":" + time;
        }

        return time;
    }

    /**
     * Maps a download state to the action the row offers; states without a case (Invisible,
     * Unkown) give None.
     */
    public ClipActionState getAction(ClipDownloadState downloadState) {
        switch (downloadState) {
            case NotLoadedNoSpace:
            case Loading:
            case SheduledWaiting:
            case SheduledNoWifi:
            case SheduledOffline:
                // Offers the bookmark variant only when the clip exists, is not bookmarked and its
                // entry's manual download state is not 2; otherwise, including a null clip or
                // entry, plain StopDownload.
                return mClip != null && !mClip.isBookmark() && mClip.getEntry() != null && mClip.getEntry().getManualDownloadState() != 2 ? ClipActionState.Bookmark_StopDownload : ClipActionState.StopDownload;
            case LoadedReplacable:
            case LoadedLifeTime:
                return mClip != null && !mClip.isBookmark() && mClip.getEntry() != null && mClip.getEntry().getManualDownloadState() != 2 ? ClipActionState.Bookmark_Delete : ClipActionState.Delete;
            case RemovedFromStorage:
            case Downloadable:
                return ClipActionState.Download;
            // Manual and bookmark loads always map to plain Delete, with no bookmark check.
            case LoadedManual:
            case LoadedBookmark:
                return ClipActionState.Delete;
            default:
                return ClipActionState.None;
        }

    }

    public String getBackgroundUrl() {
        Entry entry = mClip.getEntry();
        if (entry != null) {
            String backref = entry.getBackgroundRef();
            if (backref != null && backref.trim().length() != 0) {
                Entry bckEntry = Cache.getEntry(backref);
                if (bckEntry != null && bckEntry.getDownloadState() == 2) {
                    File target = new File(FileSystemController.getRoot() + bckEntry.getLocalUrl());
                    if (target.exists()) {
                        return "file://" + target.getAbsolutePath();
                    }
                }
                if (bckEntry != null) {
                    return bckEntry.getUrl();
                }
            }
        }
        return getImageUrl();
    }

    public Clip getClip() {
        return mClip;
    }

    /**
     * Decides the state in a fixed order: missing clip, entry or slot gives Unkown; then on-disk
     * loads; then no-space errors; then queued downloads; then the entry's manual download state.
     */
    public ClipDownloadState getDownloadState(List<Object> downloads) {
        if (mClip == null || mClip.getEntry() == null || mClip.getSlot() == null) {
            return ClipDownloadState.Unkown;
        }
        if (mClip.getSlot().getSyncMode() > 0) {
            Entry entry = mClip.getEntry();
            File target = new File(FileSystemController.getRoot() + entry.getLocalUrl());
            // A clip counts as loaded only when the file exists and the entry's download state is
            // 2, the same test isLoaded applies.
            if (target.exists() && entry.getDownloadState() == 2) {
                if (mClip.getSlot().getSyncMode() == 1) {
                    if (entry.getValidUntil() != null) {
                        return ClipDownloadState.LoadedLifeTime;
                    } else {
                        return ClipDownloadState.LoadedManual;
                    }
                } else if (mClip.isBookmark() || entry.getManualDownloadState() == 2) {
                    if (entry.getValidUntil() != null) {
                        return ClipDownloadState.LoadedLifeTime;
                    } else {
                        return ClipDownloadState.LoadedBookmark;
                    }
                } else {
                    // Short remaining validity wins for allactivated slots: 59 rest days gives
                    // LoadedLifeTime, 60 gives LoadedReplacable.
                    if (mClip.getSlot().isAllactivated() && entry.getValidUntil() != null && getValidUntilDays() < 60) {
                        return ClipDownloadState.LoadedLifeTime;
                    } else {
                        return ClipDownloadState.LoadedReplacable;
                    }
                }
            } else {
                if (!DownloadController.getDownloadController().isDownloading()) {
                    // The no-space check is skipped while a download is running
                    if (mClip.getSlot().getSyncMode() == 2 && mClip.getEntry().getLastDownloadStateError() == 4) {
                        return ClipDownloadState.NotLoadedNoSpace;
                    }
                    // Under sync mode 1 the error code alone is not enough; the entry must also
                    // have manual download state 2.
                    if (mClip.getSlot().getSyncMode() == 1 && entry.getManualDownloadState() == 2 && mClip.getEntry().getLastDownloadStateError() == 4) {
                        return ClipDownloadState.NotLoadedNoSpace;
                    }
                }
                // Queued in DownloadController but not yet on disk; the reason it is pending is
                // chosen next.
                if (DownloadController.getDownloadController().isDownloadClip(mClip) && !isLoaded()) {
                    // Loading only when the caller's downloads list is non-empty and its first
                    // element is a String; otherwise the clip is treated as scheduled.
                    if (downloads != null && (downloads.size() > 0) && downloads.get(0) instanceof String) {
                        return ClipDownloadState.Loading;
                    } else if (!Util.isOnline()) {
                        return ClipDownloadState.SheduledOffline;
                    } else if (Util.isWifiNoActiveCheck()) {
                        return ClipDownloadState.SheduledWaiting;
                    } else if (!PreferenceManager.isUseWifiOnly()) {
                        return ClipDownloadState.SheduledWaiting;
                    } else {
                        return ClipDownloadState.SheduledNoWifi;
                    }
                } else {
                    // Not queued: manual state 1 reports the clip as removed, or Invisible when
                    // the entry is hidden, and manual state 2 still reports SheduledWaiting.
                    if (entry.getManualDownloadState() == 1) {
                        if (entry.isInvisible()) {
                            return ClipDownloadState.Invisible;
                        } else {
                            return ClipDownloadState.RemovedFromStorage;
                        }
                    } else if (entry.getManualDownloadState() == 2) {
                        return ClipDownloadState.SheduledWaiting;
                    }
                    return ClipDownloadState.Downloadable;
                }
            }
        }
        // Reached when the slot's sync mode is zero or negative.
        return ClipDownloadState.Unkown;
    }

    public String getId() {
        return mClip.getClipId();
    }

    /**
     * Uses the same local-then-remote lookup as getBackgroundUrl for the thumbnail entry, but
     * returns null when there is no thumb ref or no cached entry.
     */
    public String getImageUrl() {
        Entry entry = mClip.getEntry();
        if (entry != null) {
            String thumbref = entry.getThumbref();
            if (thumbref != null && thumbref.trim().length() != 0) {

                Entry thumbEntry = Cache.getEntry(thumbref);
                if (thumbEntry != null && thumbEntry.getDownloadState() == 2) {
                    File target = new File(FileSystemController.getRoot() + thumbEntry.getLocalUrl());
                    if (target.exists()) {
                        return "file://" + target.getAbsolutePath();
                    }
                }
                if (thumbEntry != null) {
                    return thumbEntry.getUrl();
                }
            }
        }

        return null;
    }

    /**
     * Returns the played fraction: a file length of 120 gives dur 120000, so a last position of
     * 30000 returns 0.25. Without a position, seen state 5 gives 1.0, a creation date later than
     * the last play date gives -1, and anything else gives 0.
     */
    public float getPostionPercent() {
        float pos = mClip.getLastPos();
        long dur = mClip.getEntry().getFileLenght() * 1000;
        if (pos <= 0) {
            if (mClip.getSeenState() == 5) {
                return 1.0f;
            }
            if (mClip.getCreationDate() > mClip.getLastPlayDate()) {
                return -1;
            }
            return 0;

        } else if (dur <= 0) {
            return 0;
        } else {
            return pos / dur;
        }
    }

    public String getSeriesInfo() {
        return buildTitlePrefix().toString();
    }

    public String getShortTitle() {
        if (mClip == null) {
            return "";
        }
        return mClip.getClipTitle();
    }

    public String getTime() {
        return getClipDurationText(mClip);
    }

    /**
     * Appends the trimmed title to the series prefix, giving "<season text> 2, <episode text> 5:
     * <title>", or the bare title when there is no prefix.
     */
    public String getTitle() {
        StringBuilder prefix = buildTitlePrefix();

        if (mClip == null) {
            return prefix.toString();
        }

        String titletext = mClip.getClipTitle();

        if (titletext != null) {
            if (prefix.length() != 0) {
                prefix.append(": ");
            }
            prefix.append(titletext.trim());
        }
        return prefix.toString();
    }

    /**
     * Feeds the 60-day threshold in getDownloadState.
     */
    public long getValidUntilDays() {
        return SlotUtilController.getValidUntilRestDays(mClip);
    }

    public boolean isClipLoaded(ClipDownloadState loadState) {
        switch (loadState) {
            case LoadedLifeTime:
            case LoadedReplacable:
            case LoadedBookmark:
            case LoadedManual:
                return true;
        }
        return false;
    }

    /**
     * Accepts loaded states and every pending state, so queued or failed downloads can also be
     * removed.
     */
    public boolean isDeletable(ClipDownloadState loadState) {
        switch (loadState) {
            case LoadedLifeTime:
            case LoadedReplacable:
            case LoadedBookmark:
            case LoadedManual:
            case NotLoadedNoSpace:
            case Loading:
            case SheduledWaiting:
            case SheduledNoWifi:
            case SheduledOffline:
                return true;
        }
        return false;
    }

    public boolean isEmpty() {
        return mClip == null;
    }

    /**
     * Applies the file-exists and download-state-2 test regardless of sync mode, so it can be true
     * where getDownloadState reports Unkown.
     */
    public boolean isLoaded() {
        if (mClip == null) {
            return false;
        }
        final Entry entry = mClip.getEntry();
        if (entry != null) {
            File target = new File(FileSystemController.getRoot() + entry.getLocalUrl());
            if (target.exists() && entry.getDownloadState() == 2) {
                return true;
            }
        }
        return false;
    }

    public boolean isLoadingOrLoaded(ClipDownloadState loadState) {
        return loadState == ClipDownloadState.SheduledWaiting
                || loadState == ClipDownloadState.SheduledNoWifi
                || loadState == ClipDownloadState.SheduledOffline
                || loadState == ClipDownloadState.Loading
                || isClipLoaded(loadState);
    }

    public boolean isPlayer() {
        return mIsPlayer;
    }

    /**
     * Matches exactly the states for which getAction returns Download.
     */
    public boolean isShowManualDownload(ClipDownloadState loadState) {
        switch (loadState) {
            case Downloadable:
            case RemovedFromStorage:
                return true;
        }
        return false;
    }

    /**
     * Null-tolerant, unlike most getters, so it is usable on the placeholder row.
     */
    public boolean isSyncMode2() {
        return (mClip != null) && (mClip.getSlot() != null) && (mClip.getSlot().getSyncMode() == 2);
    }

    /**
     * Keeps the current clip when the cache has no clip for its id; does nothing for the
     * placeholder row.
     */
    public void update() {
        if (mClip != null) {
            Clip tempClip = Cache.getClipFromClipId(mClip.getClipId());
            if (tempClip != null) {
                mClip = tempClip;
            }

        }

    }
}
