/*
 * One row of the program list: a slot, tile, live TV row, header or ad. Rows tied to a slot are
 * built by create from the cached slot. update recomputes their name, preview, sync mode, stored
 * position, clip counters, clip URLs and download state from Cache, and ProgramDataModel calls it
 * again when an entry changes. Header rows carry only a name, and ad rows only their type.
 */
package tv.privotia.android.gui.program;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import tv.privotia.android.api.util.SlotHelper;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.hotsplots.HotsplotsHelper;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.playlist.data.Slot;

public class ProgramListElement {
	public enum AutomaticDownloadState {
		NONE, DOWNLOADED, DOWNLOADING, MANUEL_DOWNLOADED, MANUEL_DOWNLOADING
	}
	public enum Type{SLOT, TILE, HEADER, LIVETV, AD};
	
	
	public Type mType = Type.SLOT;
	
	public int mClipsCount;
	public int mClipsUnseenCount;
	public int mSyncMode;
	public int mNewClipsCount;
	/**
	 * Starts as the slot's stored position from update, then holds the list index once
	 * ProgramDataModel renumbers rows.
	 */
	public int mPos;
	public String mPlaceholderColorCode;
	public String mPreviewUrl;
	public String mName;
	public String mId;
	public AutomaticDownloadState mAutomaticDownloadState;
	/**
	 * Local URLs of the entries of the clips counted in the last update; hasClip matches against
	 * these.
	 */
	public HashSet<String> mClipEntryIds = new HashSet<String>();

	/**
	 * The argument is ignored; only the type is set.
	 */
	public ProgramListElement(int dummy) {
		mType = Type.AD;
	}
	
	public ProgramListElement(String header) {
		mType = Type.HEADER;
		mName = header;
	}

	/**
	 * Tile wins over live TV when a slot reports both. update fetches the slot from Cache by id
	 * and uses it without a null check, so the id must resolve there.
	 */
	public ProgramListElement(Slot slot) {
		mType = Type.SLOT;
		if(slot.isTile())
			mType = Type.TILE;
		else if(slot.isLivetv())
			mType = Type.LIVETV;
		mId = slot.getId();
		update();
	}

	public static ProgramListElement create(String slotId) {
		Slot slot = Cache.getSlot(slotId);
		// Missing slots and slots in state 2 yield no row, so callers must handle null.
		if (slot == null || slot.getSlotState() == 2)
			return null;
		ProgramListElement result = new ProgramListElement(slot);
		return result;

	}

	public static ProgramListElement createAd() {
		ProgramListElement result = new ProgramListElement(0);
		return result;
	}
	
	public static ProgramListElement createHeader(String header) {
		ProgramListElement result = new ProgramListElement(header);
		return result;
	}

	public AutomaticDownloadState getAutomaticDownloadState() {
		return mAutomaticDownloadState;
	}

	public int getClipsCount() {
		return mClipsCount;
	}
	
	public int getClipsUnseenCount() {
		return mClipsUnseenCount;
	}

    public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public int getNewClipsCount() {
		return mNewClipsCount;
	}

	public String getPlaceholderColorCode() {
		return mPlaceholderColorCode;
	}

	public int getPos() {
		return mPos;
	}

	public String getPreviewUrl() {
		return mPreviewUrl;
	}

	public int getSyncMode() {
		// Tiles always report sync mode 1, which puts them in the favorites block when sorting and
		// keeps them out of the history count.
		if(isTile())
			return 1;
		return mSyncMode;
	}
	
	public boolean hasClip(String localUrl) {
		return mClipEntryIds.contains(localUrl);
	}

	public boolean isAd() {
		return Type.AD == mType;
	}
	
	public boolean isHeader() {
		return mType == Type.HEADER;
	}
	
	public boolean isLivetv() {
		return Type.LIVETV == mType;
	}
	
	public boolean isTile() {
		return mType == Type.TILE;
	}
	
	public void setPos(int mPos) {
		this.mPos = mPos;
	}
	
	public void update() {
		// Counters are reset first, since the loops below only increment them.
		mNewClipsCount = 0;
		mClipsCount = 0;
		mClipsUnseenCount = 0;

		Slot slot = Cache.getSlot(mId);
		mPreviewUrl = SlotHelper.getPreviewref(slot);
		mPlaceholderColorCode = slot.getPlaceholderColorCode();
		mSyncMode = slot.getSyncMode();
		mPos = slot.getPos();
		mName = slot.getName();

		long slotLastOpened = slot.getLastOpened();
		List<Clip> clips = new ArrayList<Clip>();
		mClipEntryIds.clear();
		boolean isAutomaticDownloadedFinished = true;
		boolean atLeastOneForStart = false;
		// A clip is skipped when it is null, not playable for this slot according to
		// HotsplotsHelper, deleted or invisible; only the rest are counted.
		for (Clip clip : slot.getClips()) {
			if (clip == null )
				continue;
			if (!HotsplotsHelper.getInstance().isClipPlayable(slot.getId(), clip)) {
				continue;
			}
			
			if (clip.isDeleted() || !clip.isVisible())
				continue;

			clips.add(clip);
			mClipEntryIds.add(clip.getEntry().getLocalUrl());
			// Clips with manual download state 1 are left out of the finished check; of the rest,
			// only clips the DownloadController would download take part, and each of them must
			// have download state 2.
			if (clip.getEntry().getManualDownloadState() != 1) {
				if (DownloadController.getDownloadController().isDownloadClip(clip)) {
					//any such clip that is not downloaded yet results in a global downloading state
					isAutomaticDownloadedFinished = isAutomaticDownloadedFinished
							&& clip.getEntry().getDownloadState() == 2;
				}
			}
			
			atLeastOneForStart = atLeastOneForStart || clip.getEntry().getManualDownloadState() == 2;
		}
		
		// With no counted clips, the download is never reported as finished.
		if(clips.size() == 0)
			isAutomaticDownloadedFinished = false;
		
		// For a SLOT with sync mode 2, the state is DOWNLOADED when finished and DOWNLOADING
		// otherwise. With sync mode 1 and no clip in manual download state 2 it is NONE; otherwise
		// it is MANUEL_DOWNLOADED or MANUEL_DOWNLOADING. Tiles and live TV rows always get NONE.
		if(mType == Type.SLOT && slot.getSyncMode() == 2)
		{
			if(isAutomaticDownloadedFinished)
				mAutomaticDownloadState = AutomaticDownloadState.DOWNLOADED;
			else
				mAutomaticDownloadState = AutomaticDownloadState.DOWNLOADING;
		} else if(mType == Type.SLOT && slot.getSyncMode() == 1)
		{
			if(!atLeastOneForStart)
				mAutomaticDownloadState = AutomaticDownloadState.NONE;
			else if(isAutomaticDownloadedFinished)
				mAutomaticDownloadState = AutomaticDownloadState.MANUEL_DOWNLOADED;
			else
				mAutomaticDownloadState = AutomaticDownloadState.MANUEL_DOWNLOADING;
		}else{
			mAutomaticDownloadState = AutomaticDownloadState.NONE;
		}

		mClipsCount = clips.size();
		long maxCreationDates = 0;

		// A clip counts as new when it was created after the slot was last opened, and as unseen
		// when it was created after its own last play date.
		for (Clip clip : clips) {
			if (maxCreationDates < clip.getLastPlayDate())
				maxCreationDates = clip.getLastPlayDate();
			if (clip.getCreationDate() > slotLastOpened)
				mNewClipsCount++;
			if (clip.getCreationDate() > clip.getLastPlayDate())
				mClipsUnseenCount++;
		}
	}
}
