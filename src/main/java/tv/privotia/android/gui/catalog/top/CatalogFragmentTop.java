/*
 * Shows a channel's slots in a one-column RecyclerView and passes ad show and hide requests from
 * the DisplayAdFragment base on to the adapter. onCreateView builds the adapter from the
 * "channelId" argument only when arguments and a context exist, so mAdapter can stay null and each
 * adapter call is guarded. A click on a slot card comes back through onItemClick, which turns the
 * row position and card number into a slot id. That id goes to the host activity, if the activity
 * implements OnCatalogSelectedListener. onDestroyView clears the adapter, so it leaves the
 * catalog's callback list and drops its data.
 */
package tv.privotia.android.gui.catalog.top;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import tv.privotia.android.R;
import tv.privotia.android.api.ads.DisplayAdManager;
import tv.privotia.android.gui.catalog.OnCatalogSelectedListener;
import tv.privotia.android.gui.holder.AbstractImageObjectHolder;
import tv.privotia.android.gui.util.DisplayAdFragment;

public class CatalogFragmentTop extends DisplayAdFragment implements AbstractImageObjectHolder.MyClickListener {

    public final static String TAG = "CatalogFragmentNewSlots";

    /**
     * Set in onAttach only when the host context implements the listener, and cleared in onDetach;
     * while it is null, slot clicks are ignored.
     */
    public OnCatalogSelectedListener mCallback;
    /**
     * Root of the inflated layout, also handed to the ad base class as the container for expanded
     * ads.
     */
    public FrameLayout mView;

    public RecyclerView mRecyclerView;
    public RecyclerView.LayoutManager mLayoutManager;
    public TopAdapter mAdapter;

    @Override
    public void handleShowAd() {
        // Before onCreateView or after onDestroyView there is no adapter, so ad visibility changes
        // are dropped.
        if (mAdapter != null) {
            mAdapter.showAd();
        }
    }

    @Override
    public void handleHideAd() {
        if (mAdapter != null) {
            mAdapter.hideAd();
        }
    }

    @Override
    public FrameLayout getExpandParentContainer() {
        return mView;
    }

    @Override
    public DisplayAdManager.Page getDisplayAdPageName() {
        return DisplayAdManager.Page.Catalog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Checks whether the container activity has implemented
        // the callback interface; if not, no callback is set
        try {
            mCallback = (OnCatalogSelectedListener) context;
        } catch (ClassCastException e) {
            String message = context.toString() + " must implement OnHeadlineSelectedListener";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = (FrameLayout) inflater.inflate(R.layout.fragment_catalog_top, container, false);
        mRecyclerView = mView.findViewById(R.id.my_recycler_view);
        // A span count of 1 makes the grid a single column; each adapter row is a whole line of
        // one to three slot cards.
        mLayoutManager = new GridLayoutManager(container.getContext(), 1);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Without arguments no adapter is set, and the list stays empty.
        if (getArguments() != null && getContext() != null) {
            final String channelId = getArguments().getString("channelId");
            mAdapter = new TopAdapter(getContext(), channelId, this);
            mAdapter.setClickListener(this);
            mRecyclerView.setAdapter(mAdapter);
        }
        // Returning true lets the animator reuse the same holder for a changed item, so rows
        // update in place instead of being swapped for a new holder.
        final DefaultItemAnimator itemAnimator = new DefaultItemAnimator() {
            @Override
            public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
                return true;
            }
        };
        mRecyclerView.setItemAnimator(itemAnimator);
        return mView;
    }

    @Override
    public void onPause() {
        super.onPause();
        handleOnPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The base class's resume handling is skipped when no adapter was built.
        if (mAdapter != null) {
            handleOnResume();
        }
    }

    @Override
    public void onDestroyView() {
        mRecyclerView = null;
        mLayoutManager = null;
        // clear() takes the adapter off the catalog singleton's callbacks, so a later catalog
        // parse does not reach an adapter whose views are gone.
        if (mAdapter != null) {
            mAdapter.clear();
        }
        mAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onItemClick(final int pos, final int slotNumber, final View view) {
        if (mCallback != null) {
            // pos is the row and slotNumber the card within it; a null id means the card was
            // empty, and nothing is selected.
            final String slotId = mAdapter.getSlotId(pos, slotNumber);
            if (slotId != null) {
                mCallback.onCatalogSlotSelected(slotId, view);
            }
        }
    }
}
