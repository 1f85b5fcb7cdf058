/*
 * Builds and edits the ordered row list for one slot screen: ClipData rows for the slot's
 * playable, undeleted and visible clips, optionally followed by an empty placeholder row. Later
 * calls insert an ad row at index 1 and a player copy of a clip at index 0, and remove them again.
 * When mShowProvider is set, one virtual row just past the end of mClips is served as a lazily
 * created ProviderList, so positions must be read through getClipCount and getClip together.
 * Methods that return positions let the caller refresh just the affected row.
 */
package tv.privotia.android.gui.slot;

import java.util.ArrayList;
import java.util.List;

import tv.privotia.android.controller.SlotUtilController;
import tv.privotia.android.hotsplots.HotsplotsHelper;
import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.playlist.data.Slot;

public class ClipDataModel {
    public enum InsertState {
        Inserted,
        Inserting,
        None,
    }

    /**
     * Prevents a second ad row; removeAd resets it.
     */
    public boolean mShowProvider = false;
    public boolean mShowAd = false;
    public List<ClipData> mClips = new ArrayList<ClipData>();
    public Slot mSlot;
    /**
     * Created on the first getClip call for the virtual row and reused afterwards.
     */
    public ProviderList mProviderList;

    /**
     * ClipDataModel constructor.
     *
     * @param slot
     * @param showProvider
     */
    public ClipDataModel(Slot slot, boolean showProvider) {
        this(slot, showProvider, true);
    }

    /**
     * Creates a new ClipDataModel object.
     *
     * @param slot
     * @param showProvider Whether to show the provider list after the last clip
     * @param addClips Whether to append an empty entry to the list
     */
    public ClipDataModel(Slot slot, boolean showProvider, boolean addClips) {
        mSlot = slot;
        mShowProvider = showProvider;

        // The sort acts on this copy, not on the collection getClips returned.
        ArrayList<Clip> list = new ArrayList<Clip>(mSlot.getClips());
        if (mSlot.isAllactivated()) {
            SlotUtilController.sortAllactivatedClipList(list, mSlot.isAllactivatedCatchup());
        }

        for (Clip clip : list) {
            // Must stay the same filter as getClipCountForSlot so both agree on the count.
            if (HotsplotsHelper.getInstance().isClipPlayable(slot.getId(), clip) && !clip.isDeleted() && clip.isVisible()) {
                mClips.add(new ClipData(clip));
            }
        }

        if (addClips) {
            mClips.add(new ClipData());
        }
    }

    /**
     * Counts the clips the constructor lists; it never counts the placeholder.
     */
    public static int getClipCountForSlot(Slot slot) {
        int clipCount = 0;
        for (Clip clip : slot.getClips()) {
            if (HotsplotsHelper.getInstance().isClipPlayable(slot.getId(), clip) && !clip.isDeleted() && clip.isVisible()) {
                clipCount++;
            }
        }
        return clipCount;
    }

    /**
     * Matches either the exact id or any clip id containing "c_" + id + "s"; for id "42" a clip id
     * containing "c_42s" matches, and the first hit in slot order is returned.
     */
    public static String getInternalClipId(Slot slot, String id) {
        String cId = "c_" + id + "s";
        for (Clip clip : slot.getClips()) {
            if (clip.getClipId().contains(cId) || clip.getClipId().equals(id)) {
                return clip.getClipId();
            }
        }
        return null;
    }

    /**
     * Inserting at index 1 needs at least one row already present; returns the inserted position,
     * or -1 when an ad is already shown.
     */
    public int addAd() {
        if (!mShowAd) {
            mShowAd = true;
            mClips.add(1, new ClipAd());
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Returns Inserted when row 0 is already a player, whichever clip it plays; callers must
     * removePlayer before showing another clip.
     */
    public InsertState addPlayer(String clipId) {
        ClipData clipData = null;
        for (ClipData clipDataTemp : mClips) {
            if (clipDataTemp.getId().equals(clipId)) {
                clipData = clipDataTemp;
                break;
            }
        }

        if (clipData != null) {
            if (!mClips.get(0).isPlayer()) {
                mClips.add(0, new ClipData(clipData.getClip(), true));
                return InsertState.Inserting;
            } else {
                return InsertState.Inserted;
            }
        } else {
            return InsertState.None;
        }
    }


    public void deleteClip(int position) {
        mClips.remove(position);
    }

    /**
     * Index mClips.size() yields the provider row when mShowProvider is set; other indexes go
     * straight to the list.
     */
    public ClipData getClip(int i) {
        if (i == mClips.size() && mShowProvider) {
            if (mProviderList == null) {
                mProviderList = new ProviderList(mSlot);
            }
            return mProviderList;
        } else {
            return mClips.get(i);
        }
    }

    public int getClipCount() {
        if (mShowProvider) {
            return mClips.size() + 1;
        } else {
            return mClips.size();
        }
    }

    public int getClipPosition(String id) {
        int i = 0;
        for (ClipData data : mClips) {
            if (data.getId().equals(id)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Gives up with -1 on meeting a player row, so a player at index 0 always makes this return
     * -1.
     */
    public int getFirstLoadedClipPos() {
        int i = 0;
        for (ClipData data : mClips) {
            if (!data.isPlayer()) {
                if (data.isLoaded()) {
                    return i;
                }
            } else {
                return -1;
            }
            i++;
        }
        return -1;
    }

    /**
     * Removes the ad row wherever it now sits and returns its index, or -1 if none is found.
     */
    public int removeAd() {
        if (mShowAd) {
            mShowAd = false;
            for (int i = 0; i < mClips.size(); i++) {
                if (mClips.get(i) instanceof ClipAd) {
                    mClips.remove(i);
                    return i;
                }
            }
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Only index 0 is checked, matching where addPlayer inserts.
     */
    public boolean removePlayer(String clipId) {
        if (mClips.size() > 0) {
            ClipData clipData = mClips.get(0);
            if (clipData.getId().equals(clipId) && clipData.isPlayer()) {
                mClips.remove(0);
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public void setShowProvider(boolean showProvider) {
        this.mShowProvider = showProvider;
    }

    /**
     * Refreshes the first row whose entry's local URL equals targetUrl and returns its index for
     * redrawing, or -1 when no row matches.
     */
    public int updateDataForEntry(String targetUrl) {
        int i = 0;
        for (ClipData clip : mClips) {
            if (clip != null && clip.getClip() != null && clip.getClip().getEntry() != null && clip.getClip().getEntry().getLocalUrl().equals(targetUrl)) {
                clip.update();
                return i;
            }
            i++;
        }
        return -1;
    }
}
