/*
 * Passes the slot list and the per-line count straight to SlotsDataModel and adds no state or
 * behaviour of its own.
 */
package tv.privotia.android.gui.catalog.top;

import java.util.List;

import tv.privotia.android.core.data.catalog.Slot;
import tv.privotia.android.gui.catalog.slots.SlotsDataModel;

public class TopDataModel extends SlotsDataModel {
    public TopDataModel(final List<Slot> slots, final int slotsInLine) {
        super(slots, slotsInLine);
    }
}
