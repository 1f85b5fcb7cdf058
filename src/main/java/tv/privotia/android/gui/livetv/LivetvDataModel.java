/*
 * Builds the flipper's entry list once, in the constructor. It picks the first cached slot flagged
 * as live TV and turns each of today's EPG shows into an entry for that slot. When the EPG has no
 * shows, it adds a single default entry built from the slot instead. Without a live TV slot the
 * list stays empty. Nothing changes the list afterwards, so callers build a new model to refresh
 * it.
 */
package tv.privotia.android.gui.livetv;

import java.util.ArrayList;
import java.util.List;

import tv.privotia.android.api.epg.EpgManager;
import tv.privotia.android.api.epg.EpgShow;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Slot;

public class LivetvDataModel {

    public Slot mSlot = null;
    public List<LivetvEntry> mEntries = new ArrayList<LivetvEntry>();

    public LivetvDataModel() {
        // mEntries is set by its field initializer just before this, so the list is still empty
        // and the check always passes.
        if ( mEntries.size() == 0 ) {
            List<Slot> slots = Cache.getSlots();
            for ( Slot s : slots ) {
                if ( s.isLivetv() ) {
                    mSlot = s;
                    break;
                }
            }
        }

        // With no live TV slot, getItemCount is 0 and getEntry returns null for every position.
        if ( mSlot == null ) {
            return;
        }

        List<EpgShow> todaysShows = EpgManager.getInstance().getShowsForToday();
        for ( EpgShow show : todaysShows ) {
            mEntries.add(LivetvEntry.createEpgShow(show, mSlot.getId()));
        }

        // if there are no shows in the epg, we show
        // the default info from the broadcaster
        if ( mEntries.size() == 0 ) {
            // mSlot cannot be null here because of the early return above.
            if ( mSlot != null ) {
                mEntries.add(LivetvEntry.createDefaultFromSlot(mSlot));
            }
        }

    }


    public int getItemCount() {
        return mEntries.size();
    }


    public LivetvEntry getEntry(int position) {
        // An out-of-range position gives null instead of an IndexOutOfBoundsException.
        return ( position < 0 || position >= mEntries.size() ) ? null : mEntries.get(position);
    }
}
