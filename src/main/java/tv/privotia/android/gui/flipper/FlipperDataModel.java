/*
 * Keeps the full ordered list of flipper entries and the subset currently shown, and keeps both in
 * step as entries are added, removed, replaced wholesale or updated. An entry is shown only if it
 * reports itself visible, the shown count is below the RemoteConfig maximum, and no shown entry
 * already holds its slot id, so a slot id is shown at most once. Shown entries keep their relative
 * order from the full list; an entry inserted mid-list finds its place by walking back to the
 * nearest earlier shown entry. Mutating methods return positions in the shown list so a caller can
 * notify a view of the change.
 */
package tv.privotia.android.gui.flipper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import tv.privotia.android.core.data.config.RemoteConfig;
import tv.privotia.android.core.data.flipper.FlipperEntryData;

public class FlipperDataModel {

    /**
     * Outcome of updateEntry: which change happened to the shown list and at which shown position;
     * for Update the position is -1 when the entry is not shown.
     */
    public static class UpdateResult {
        public enum Action {Remove, Insert, Update}
        public Action action;
        public int pos;

        public UpdateResult(Action action, int pos) {
            this.action = action;
            this.pos = pos;
        }
    }

    /**
     * Every entry in display order, hidden ones included; add and set store new objects built from
     * their input, and updateEntry changes them in place.
     */
    public List<FlipperEntryData> mFlipperEntries = new ArrayList<>();
    /**
     * Shown subset of mFlipperEntries in the same relative order; it holds the same objects as the
     * full list, so contains and indexOf find them.
     */
    public List<FlipperEntryData> mVisibleFlipperEntries = new ArrayList<>();
    /**
     * Slot ids of shown entries, checked so a slot is not shown twice; null ids are never stored.
     */
    public HashSet<String> mVisibleSlotIds = new HashSet<>();

    /**
     * Walks backwards from fromPos, inclusive, and returns the nearest entry that is shown in
     * mVisibleFlipperEntries, or null if there is none.
     */
    private FlipperEntryData findPrevVisibleEntry(int fromPos) {
        FlipperEntryData cur = mFlipperEntries.get(fromPos);
        if (mVisibleFlipperEntries.contains(cur)) return cur;
        if (fromPos - 1 < 0) return null;
        return findPrevVisibleEntry(fromPos - 1);
    }

    /**
     * True while one more entry may be shown; the cap is read from RemoteConfig on every call, so
     * a changed cap takes effect on the next check.
     */
    private boolean isMaxSizeNotReached(){
        return mVisibleFlipperEntries.size() < RemoteConfig.getInstance().getMaxFlipperItemCount();
    }

    /**
     * Insert a new entity to the model at specified position
     * @param entry new FlipperEntry
     * @param pos position to insert the entry
     * @return position of the new entry, -1 if new entry is not shown
     */
    public int add(FlipperEntryData entry, int pos) {
        // The model keeps a new FlipperEntryData built from entry, not the caller's object.
        FlipperEntryData fed = new FlipperEntryData(entry);

        // A pos at or past the end appends; a negative pos reaches the list insert, which throws
        // IndexOutOfBoundsException.
        if (pos < mFlipperEntries.size()) {
            mFlipperEntries.add(pos, fed);

            boolean isVisible = fed.isVisible();
            String slotId = fed.getSlotId();

            if (isVisible && isMaxSizeNotReached() && (slotId == null || !mVisibleSlotIds.contains(slotId))) {

                if (pos == 0) {
                    mVisibleFlipperEntries.add(0, fed);
                    if (slotId != null) mVisibleSlotIds.add(slotId);
                    return 0;
                }

                // Find closest visible entry before this position
                FlipperEntryData prevVisible = findPrevVisibleEntry(pos - 1);
                // No earlier entry is shown, so the new one leads the shown list.
                if (prevVisible == null){
                    mVisibleFlipperEntries.add(0, fed);
                    if (slotId != null) mVisibleSlotIds.add(slotId);
                    return 0;
                }
                // prevVisible is taken from the visible list, so visPos is at least 1 here; the
                // else branch puts the entry first otherwise.
                int visPos = mVisibleFlipperEntries.indexOf(prevVisible) + 1;
                // Example: entries A (shown), B (hidden), C (shown), and D inserted shown at pos
                // 2: the walk from 1 passes B and stops at A at shown index 0, so D goes to shown
                // index 1, before C, and 1 is returned.
                if (visPos > 0){
                    mVisibleFlipperEntries.add(visPos, fed);
                    if (slotId != null) mVisibleSlotIds.add(slotId);
                    return visPos;
                }
                else {
                    mVisibleFlipperEntries.add(0, fed);
                    if (slotId != null) mVisibleSlotIds.add(slotId);
                    return 0;
                }
            }
            else return -1;
        }
        else {
            mFlipperEntries.add(fed);

            boolean isVisible = fed.isVisible();
            String slotId = fed.getSlotId();
            // Appending to both lists keeps the order, so the new entry is last in the shown list.
            if (isVisible && isMaxSizeNotReached() && (slotId == null || !mVisibleSlotIds.contains(slotId))) {
                mVisibleFlipperEntries.add(fed);
                if (slotId != null) mVisibleSlotIds.add(slotId);
                return mVisibleFlipperEntries.size() - 1;
            }
            else return -1;
        }
    }

    /**
     * Index into the shown list; an index out of range gives null instead of throwing.
     */
    public FlipperEntryData getEntry(int index) {
        return index >=0 && index < mVisibleFlipperEntries.size() ? mVisibleFlipperEntries.get(index) : null;
    }

    public int getItemCount() {
        return mVisibleFlipperEntries.size();
    }

    /**
     * Rebuilds the shown list and slot ids from scratch in full-list order, for when visibility or
     * the cap may have changed, and stops once the cap is reached. A null or empty slot id is
     * neither checked nor recorded here.
     */
    public void recalcVisibility(){
        mVisibleFlipperEntries.clear();
        mVisibleSlotIds.clear();
        for (FlipperEntryData fe : new ArrayList<>(mFlipperEntries)){
            if (!isMaxSizeNotReached()) break;

            boolean isVisible = fe.isVisible();
            String slotId = fe.getSlotId();

            if (isVisible && (slotId == null || "".equals(slotId) || !mVisibleSlotIds.contains(slotId))) {
                mVisibleFlipperEntries.add(fe);
                if (slotId != null && !"".equals(slotId)) mVisibleSlotIds.add(slotId);
            }
        }
    }

    /**
     * Removes the first entry whose id equals id and returns the position it had in the shown
     * list, or -1 when no entry matches or it was not shown. The shown list is not refilled, so an
     * entry held back by the cap or its slot stays hidden until recalcVisibility.
     */
    public int remove(String id) {
        int pos = -1;
        int i = 0;
        for (FlipperEntryData fed : mFlipperEntries) {
            if (fed.getId().equals(id)) {
                pos = i;
                break;
            }
            i++;
        }

        if (pos >= 0){
            FlipperEntryData entry = mFlipperEntries.remove(pos);

            int vPos = mVisibleFlipperEntries.indexOf(entry);
            if (vPos >= 0) {
                mVisibleFlipperEntries.remove(vPos);

                String slotId = entry.getSlotId();
                // Frees the slot so another entry with this slot id may be shown later.
                if (slotId != null) mVisibleSlotIds.remove(slotId);

                return vPos;
            }
            return vPos;
        }
        else {
            return pos;
        }
    }

    /**
     * Clears both entry lists and the shown slot ids, then fills them from entries in order; null
     * leaves them empty. Visibility and slot id are read from the passed entries, while the copies
     * are stored.
     */
    public void set(ArrayList<FlipperEntryData> entries) {
        mFlipperEntries.clear();
        mVisibleFlipperEntries.clear();
        mVisibleSlotIds.clear();
        if (entries == null) return;
        for (FlipperEntryData entry : entries) {
            FlipperEntryData fed = new FlipperEntryData(entry);

            mFlipperEntries.add(fed);

            boolean isVisible = entry.isVisible();
            String slotId = entry.getSlotId();
            // Once the cap is reached, later entries are kept in the full list but none is shown.
            if (isVisible && isMaxSizeNotReached() && (slotId == null || "".equals(slotId) || !mVisibleSlotIds.contains(slotId))) {
                mVisibleFlipperEntries.add(fed);
                if (slotId != null && !"".equals(slotId)) mVisibleSlotIds.add(slotId);
            }
        }
    }

    /**
     * Applies entity to the stored entry at pos and reports how the shown list changed; returns
     * null when pos is past the end. Example: a hidden entry at pos 3 turns visible with a free
     * slot while entries 0 to 2 are shown at 0 to 2; it goes to shown index 3 and the result is
     * Insert at 3.
     */
    public UpdateResult updateEntry(FlipperEntryData entity, int pos) {
        if (mFlipperEntries.size() <= pos) return null;

        FlipperEntryData fe = mFlipperEntries.get(pos);

        boolean wasVisible = fe.isVisible();
        String oldSlotId = fe.getSlotId();
        fe.update(entity);
        boolean isNowVisible = fe.isVisible();
        String newSlotId = fe.getSlotId();

        // Only an entry that was actually shown leaves the shown list, and its old slot id is
        // released.
        if (wasVisible && !isNowVisible && mVisibleFlipperEntries.contains(fe)) {
            int visPos = mVisibleFlipperEntries.indexOf(fe);
            mVisibleFlipperEntries.remove(visPos);
            if (oldSlotId != null) mVisibleSlotIds.remove(oldSlotId);
            return new UpdateResult(UpdateResult.Action.Remove, visPos);
        }
        else if (!wasVisible && isNowVisible && (newSlotId == null || !mVisibleSlotIds.contains(newSlotId))) {
            // With the cap full the entry stays hidden and null is returned, though its data has
            // already been updated.
            if (!isMaxSizeNotReached()) return null;

            // Find closest visible entry before this position
            FlipperEntryData prevVisible = pos > 0 ? findPrevVisibleEntry(pos - 1) : null;
            // At pos 0 there is nothing before it, so prevVisible is null and the entry leads the
            // shown list.
            int visPos = 0;
            if (prevVisible == null) {
                mVisibleFlipperEntries.add(0, fe);
                if (newSlotId != null) mVisibleSlotIds.add(newSlotId);
            } else {
                visPos = mVisibleFlipperEntries.indexOf(prevVisible) + 1;

                // If prevVisible is last in the shown list, visPos equals the size and the entry
                // is appended.
                if (visPos < mVisibleFlipperEntries.size()) {
                    mVisibleFlipperEntries.add(visPos, fe);
                    if (newSlotId != null) mVisibleSlotIds.add(newSlotId);
                } else {
                    mVisibleFlipperEntries.add(fe);
                    if (newSlotId != null) mVisibleSlotIds.add(newSlotId);
                    visPos = mVisibleFlipperEntries.size() - 1;
                }
            }
            return new UpdateResult(UpdateResult.Action.Insert, visPos);
        }
        else {
            // Covers no change in visibility and changes that alter nothing shown, such as a newly
            // visible entry whose slot is taken; indexOf gives -1 when the entry is not shown.
            return new UpdateResult(UpdateResult.Action.Update, mVisibleFlipperEntries.indexOf(fe));
        }
    }
}
