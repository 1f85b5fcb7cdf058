/*
 * Inflates a single title text for the slot named by the "mSlotId" argument. The name comes from
 * the cached slot when StateController counts it as booked, and otherwise from the slot's Catalog
 * entry.
 */
package tv.privotia.android.gui.slot;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.privotia.android.R;
import tv.privotia.android.api.catalog.Catalog;
import tv.privotia.android.controller.StateController;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Slot;

public class SlotTitleFragment extends Fragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Arguments holding "mSlotId" are required here too, as getArguments is read without a
        // null check.
        String slotId = getArguments().getString("mSlotId");
        View view = inflater.inflate(R.layout.fragment_slot_title, container, false);
        TextView title = (TextView) view.findViewById(R.id.slotTitle);

        Slot slot = Cache.getSlot(slotId);

        // The cached name is used only for booked slots; in every other case Catalog must hold an
        // entry for this id.
        if (StateController.SlotState.isBooked(slot)) {
            title.setText(slot.getName());
        } else {
            title.setText(Catalog.getInstance().getSlot(slotId).getTitle());
        }

        return view;
    }
}
