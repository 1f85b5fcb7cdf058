package tv.privotia.android.gui.catalog.explore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import tv.privotia.android.api.catalog.Catalog;
import tv.privotia.android.core.data.catalog.Slot;
import tv.privotia.android.gui.catalog.top.CatalogFragmentTop;
import tv.privotia.android.gui.catalog.top.TopAdapter;

/**
 * Explore tab: the top screen's lines of slots, filled with the catalog's explore slots that are
 * not yet in the program instead of one channel's slots.
 */
public class CatalogFragmentExplore extends CatalogFragmentTop {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (getContext() != null) {
            mAdapter = new TopAdapter(getContext(), null, this) {
                @Override
                public List<Slot> loadSlots(Catalog catalog) {
                    return catalog.getExploreSlots();
                }
            };
            mAdapter.setClickListener(this);
            mRecyclerView.setAdapter(mAdapter);
        }
        return view;
    }
}
