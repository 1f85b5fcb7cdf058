package tv.privotia.android.gui.search;

import java.util.List;

import tv.privotia.android.core.data.catalog.Slot;
import tv.privotia.android.gui.catalog.slots.SlotsDataModel;

/**
 * Adds nothing to SlotsDataModel. It groups the search results into lines of slotsInLine slots.
 */
public class SearchSlotsDataModel extends SlotsDataModel {

    /**
     * Creates a new data model from slot list.
     *
     * @param slots         Entire list of slots.
     * @param slotsInLine Number of slots per line in grid.
     */
    public SearchSlotsDataModel(List<Slot> slots, int slotsInLine) {
        super(slots, slotsInLine);
    }

}
