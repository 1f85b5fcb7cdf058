/*
 * Adds nothing to SlotsDataModel; it passes the slot list and the slots-per-line count straight
 * through.
 */
package tv.privotia.android.gui.catalog.newslots;

import java.util.List;

import tv.privotia.android.core.data.catalog.Slot;
import tv.privotia.android.gui.catalog.slots.SlotsDataModel;

public class NewSlotsDataModel extends SlotsDataModel {

    public NewSlotsDataModel(List<Slot> itemsList, int slotsInLine) {
        super(itemsList,slotsInLine);

    }

}
