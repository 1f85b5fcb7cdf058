/*
 * Holds the program list shown in the grid as an ordered list of ProgramListElement rows (headers,
 * slots, tiles and at most one ad added through addAd), plus an id-to-row map that add, addSlot,
 * delete and replaceProgram keep in step with it. replaceProgram rebuilds both from a list of Slot
 * objects, then sort groups the rows into a favorites block and a history block, each ordered by
 * getPos. Most changes that shift rows end in updatePositions, which writes each row's index into
 * the row and publishes an id-to-index map to Cache. Callers look rows up by position for display,
 * and by id or clip URL for updates.
 */
package tv.privotia.android.gui.program;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Entry;
import tv.privotia.android.playlist.data.Slot;

public class ProgramDataModel {
	public String mHeaderFavorits;
	public String mHeaderHistory;
	public boolean mIsPortrait;
	/**
	 * Display order; an index here is the adapter position used by every position-based method.
	 */
	public List<ProgramListElement> mSlots;

	/**
	 * Id lookup for rows added through the model; addSlot uses it to refuse duplicates.
	 */
	public HashMap<String, ProgramListElement> mId2SlotMap = new HashMap<String, ProgramListElement>();

	/**
	 * Sorting the empty list yields at most a history header, which is added only when the app
	 * configuration shows history.
	 */
	public ProgramDataModel(String headerFavorits, String headerHistor, boolean isPortrait) {
		this.mHeaderFavorits = headerFavorits;
		this.mHeaderHistory = headerHistor;
		this.mIsPortrait = isPortrait;
		mSlots = new ArrayList<ProgramListElement>();
		mSlots = sort();
	}

	public synchronized void add(ProgramListElement slot, int position) {
		mSlots.add(position, slot);
		mId2SlotMap.put(slot.getId(), slot);
	}

	/**
	 * Add ad at position
	 * 
	 * @param isTablet
	 * @return new position in list or -1 if no ad is added
	 */
	public synchronized int addAd(boolean isTablet) {
		// Target index is 6 on tablets and 3 otherwise; a shorter list gets no ad, and neither
		// does a list that already holds one.
		int pos = isTablet ? 6 : 3;
		if (mSlots.size() < pos)
			return -1;
		for (ProgramListElement item : mSlots) {
			if (item.isAd())
				return -1;
		}
		ProgramListElement slot = ProgramListElement.createAd();
		//place the ad one position earlier if the history header comes after that position
		int historyPos = findHistoryHeaderPos();
		if (historyPos > pos - 1) {
			mSlots.add(pos - 1, slot);
		} else {
			mSlots.add(pos, slot);
		}
		updatePositions();

		if (historyPos > pos - 1) {
			return pos - 1;
		} else {
			return pos;
		}
	}

	/**
	 * Add position in list
	 * 
	 * @param slot
	 * @return position in list or -1 if no new position
	 */
	public synchronized int addSlot(Slot slot) {
		int result = -1;
		if (slot == null)
			return result;
		if (slot.isLivetv()) {
			return result;
		}
		//should only add if it is not already existing
		ProgramListElement temp = mId2SlotMap.get(slot.getId());
		// For an id that is already present nothing is inserted and -1 is returned, but positions
		// are still renumbered below.
		if (temp == null) {
			// create returns null when the slot is missing from Cache or its state is 2; the
			// method then returns -1.
			ProgramListElement newSlot = ProgramListElement.create(slot.getId());
			if (newSlot != null) {
				// Sync mode 0 goes right after the index findHistoryHeaderPos reports; any other
				// mode goes to index 1, just after the first row, or to 0 on an empty list.
				if (slot.getSyncMode() == 0) {
					result = findHistoryHeaderPos() + 1;
					mSlots.add(result, newSlot);
				} else {
					if (mSlots.size() == 0) {
						mSlots.add(newSlot);
						result = 0;
					} else {
						mSlots.add(1, newSlot);
						result = 1;
					}
				}
				mId2SlotMap.put(slot.getId(), newSlot);
			}
		}

		updatePositions();
		return result;
	}

	/**
	 * Out-of-range positions and live TV rows return null and leave the list unchanged. Unlike
	 * move or addAd, this does not renumber rows or update Cache.
	 */
	public synchronized ProgramListElement delete(int position) {
		if (position < 0 || position >= mSlots.size())
			return null;

		ProgramListElement item = mSlots.get(position);
		if (item != null && item.isLivetv())
			return null;
		ProgramListElement removed = mSlots.remove(position);
		if (removed != null)
			mId2SlotMap.remove(removed.getId());
		return removed;
	}

	/**
	 * deleteAd
	 * 
	 * @return position or -1 if not ad is removed
	 */
	public synchronized int deleteAd() {
		// Index of the first ad, found by a linear scan; it is also the value returned after
		// removal.
		int position = 0;
		boolean found = false;
		for (ProgramListElement item : mSlots) {
			if (item.isAd()) {
				found = true;
				break;
			}
			position++;
		}
		if (found) {
			mSlots.remove(position);
			updatePositions();
		} else
			return -1;
		return position;
	}

	/**
	 * Returns the index of the second header from the top. With fewer than two headers it returns
	 * size - 1: a list [history header, C, D] gives 2 and an empty list gives -1, so addSlot
	 * inserts at the end or at 0.
	 */
	private int findHistoryHeaderPos() {
		int result = 0;
		boolean findHistory = false;
		for (ProgramListElement item : mSlots) {
			if (findHistory && item.isHeader())
				return result;
			if (item.isHeader())
				findHistory = true;
			result++;
		}
		return mSlots.size() - 1;
	}

	/**
	 * Counts rows with sync mode 0, skipping headers and ads; tiles never count because
	 * getSyncMode reports 1 for them.
	 */
	public int getHistoryItemCount() {
		int temp = 0;
		for (ProgramListElement slot : mSlots) {
			if (!slot.isHeader() && !slot.isAd()) {
				if (slot.getSyncMode() == 0) {
					temp++;
				}
			}
		}
		return temp;
	}

	public int getItemCount() {
		return mSlots.size();
	}

	public int getPosition(Slot slot) {
		if (slot == null)
			return -1;
		return getPosition(slot.getId());
	}

	/**
	 * Returns the index in the full list, headers included, of the first non-header row with this
	 * id, or -1.
	 */
	private int getPosition(String slotId) {
		int result = 0;
		for (ProgramListElement temp : mSlots) {
			if (!temp.isHeader()) {
				if (temp.getId() != null && temp.getId().equals(slotId))
					return result;
			}
			result++;
		}
		return -1;
	}

	public ProgramListElement getSlot(int position) {
		if (position >= 0 && position < mSlots.size())
			return mSlots.get(position);
		else
			return null;
	}

	/**
	 * Adapter indices of all tile rows, in list order.
	 */
	public synchronized List<Integer> getTilePositions() {
		List<Integer> results = new ArrayList<Integer>();
		int index = 0;
		for (ProgramListElement item : mSlots) {
			if (item.isTile())
				results.add(index);
			index++;
		}
		return results;
	}

	public boolean hasAd() {
		for (ProgramListElement item : mSlots) {
			if (item.isAd())
				return true;
		}
		return false;
	}

	/**
	 * fromPosition must be a valid index. After the removal, a toPosition at or past the new size
	 * appends: moving 0 to 4 in a five-row list leaves four rows and appends the moved row at
	 * index 4.
	 */
	public synchronized void move(int fromPosition, int toPosition) {
		if (fromPosition == toPosition)
			return;
		ProgramListElement toSlot = mSlots.remove(fromPosition);
		if (toPosition < mSlots.size()) {
			mSlots.add(toPosition, toSlot);
		} else {
			mSlots.add(toSlot);
		}
		updatePositions();
	}

	/**
	 * Matches the entry's local URL against each row's clip set, refreshes the first matching row
	 * from Cache and returns its index, or -1 when no row holds that clip.
	 */
	public int onEntryChanged(Entry entry) {
		for (ProgramListElement item : mSlots) {
			if (item.hasClip(entry.getLocalUrl())) {
				item.update();
				return getPosition(item.getId());
			}
		}
		return -1;
	}

	public void replaceProgram(List<Slot> slots) {
		// Old headers are dropped here, so the sort below builds fresh ones.
		mSlots.clear();
		mId2SlotMap.clear();
		for (Slot slot : slots) {
			if (slot.isLivetv())
				continue;
			ProgramListElement newSlot = ProgramListElement.create(slot.getId());
			if (newSlot != null) {
				mSlots.add(newSlot);
				mId2SlotMap.put(slot.getId(), newSlot);
			}
		}
		// Each row's mPos still comes from its cached slot, so sort orders by the stored slot
		// position; updatePositions then overwrites mPos with the display index.
		mSlots = sort();
		updatePositions();
	}

	/**
	 * Builds and returns a new list without changing mSlots. A header at index 0 is reused as the
	 * favorites header only in portrait; any later header is reused as the history header only
	 * when history is shown. Rows with sync mode 1 or 2, tiles included, go to favorites; the rest
	 * go to history, or are dropped when history is hidden.
	 */
	private synchronized List<ProgramListElement> sort() {
		List<ProgramListElement> items = new ArrayList<ProgramListElement>();

		//sort
		List<ProgramListElement> favorites = new ArrayList<ProgramListElement>();
		List<ProgramListElement> history = new ArrayList<ProgramListElement>();

		int position = 0;
		boolean showHistory = AppConfiguration.getInstance().isShowHistoryInProgram();
		ProgramListElement favoritHeader = null;
		ProgramListElement historyHeader = null;
		for (ProgramListElement item : mSlots) {
			//check if header or not
			if (item.isHeader()) {
				if (position == 0) {
					if (mIsPortrait)
						favoritHeader = item;
				} else {
					if (showHistory)
						historyHeader = item;
				}
			} else {
				//item
				switch (item.getSyncMode()) {
					case 1:
					case 2:
						favorites.add(item);
						break;
					default:
						if (showHistory)
							history.add(item);
						break;
				}
			}
			position++;
		}
		//add Favorites
		if (favorites.size() != 0) {
			Collections.sort(favorites, new ProgramSlotComparator());
			if (favoritHeader == null) {
				if (mIsPortrait)
					items.add(ProgramListElement.createHeader(mHeaderFavorits));
			} else {
				items.add(favoritHeader);
			}
			items.addAll(favorites);
		}
		// When history is shown, its header is added even if the history block is empty.
		if (historyHeader == null) {
			if (showHistory)
				items.add(ProgramListElement.createHeader(mHeaderHistory));
		} else {
			items.add(historyHeader);
		}
		if (history.size() != 0) {
			Collections.sort(history, new ProgramSlotComparator());
			items.addAll(history);
		}
		return items;
	}

	/**
	 * Afterwards getPos equals each row's index, so a later sort keeps the current display order
	 * within each block. Headers are left out of the map sent to Cache.
	 */
	private void updatePositions() {
		HashMap<String, Integer> id2Pos = new HashMap<String, Integer>();
		int position = 0;
		for (ProgramListElement item : mSlots) {
			item.setPos(position);
			if (!item.isHeader())
				id2Pos.put(item.getId(), position);

			position++;
		}
		Cache.setSlotPos(id2Pos);
	}

	/**
	 * Orders rows ascending by getPos.
	 */
	public class ProgramSlotComparator implements Comparator<ProgramListElement> {
		@Override
		public int compare(ProgramListElement lhs, ProgramListElement rhs) {
			return (lhs.getPos() - rhs.getPos());
		}
	}
}
