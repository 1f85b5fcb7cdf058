/*
 * Shows search results for the query passed in the "searchQuery" argument, in a one-column grid
 * filled by SearchSlotsAdapter. Row clicks come back through onItemClick, which turns the position
 * and image index into a slot id. That slot id goes to the hosting activity, but only if the
 * activity implements OnCatalogSelectedListener.
 */
package tv.privotia.android.gui.search;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.v7.widget.DefaultItemAnimator;

import tv.privotia.android.R;
import tv.privotia.android.gui.catalog.OnCatalogSelectedListener;
import tv.privotia.android.gui.holder.AbstractImageObjectHolder;

/**
 * A fragment representing a list of search result slots.
 */
public class CatalogFragmentSearch extends Fragment implements AbstractImageObjectHolder.MyClickListener {

    public static final String TAG = "CatalogFragmentNewSlots";

    public SearchSlotsAdapter         mAdapter;
    public RecyclerView.LayoutManager       mLayoutManager;
    public RecyclerView               mRecyclerView;
    public OnCatalogSelectedListener mCallback;
    /*
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CatalogFragmentSearch() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (OnCatalogSelectedListener) context;
        } catch (ClassCastException e) {
            // callback stays null if the context does not implement the listener
            String message = context.toString() + " must implement OnCatalogSelectedListener";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The fragment must be created with arguments holding this key, as SearchResultsActivity
        // does; without arguments getArguments returns null.
        String searchQuery = getArguments().getString("searchQuery");
        View rootView = inflater.inflate(R.layout.fragment_catalog_search, container, false);

        mRecyclerView = rootView.findViewById(R.id.my_recycler_view);
        // A span count of 1 lays the grid out as a single-column list.
        mLayoutManager = new GridLayoutManager(container.getContext(), 1);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new SearchSlotsAdapter(getContext(), searchQuery);
        mAdapter.setClickListener(this);
        mRecyclerView.setAdapter(mAdapter);

        DefaultItemAnimator itemAnimator = new DefaultItemAnimator() {

            @Override
            public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
                return true;
            }
        };

        mRecyclerView.setItemAnimator(itemAnimator);

        return rootView;
    }

    @Override
    public void onItemClick(int position, int clickImageIndex, View view) {
        if (mCallback != null) {
            // The adapter may have no slot for a position and image index, in which case null is
            // returned and the click is ignored.
            String slotId = mAdapter.getSlotId(position, clickImageIndex);
            if (slotId != null) {
                mCallback.onCatalogSlotSelected(slotId, view);
            }
        }
    }

}
