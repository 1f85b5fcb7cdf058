/*
 * Hosts the new-slots catalog grid. It inflates a frame holding a recycler view, attaches a
 * NewSlotsAdapter to it, and turns card clicks into slot ids that it passes to the host activity.
 * Ad show and hide requests from the DisplayAdFragment base are forwarded to the adapter, which
 * inserts or removes a banner line. mAdapter exists only between onCreateView, when a context is
 * available, and onDestroyView. mCallback is set in onAttach only when the host implements
 * OnCatalogSelectedListener, and it is cleared in onDetach.
 */
package tv.privotia.android.gui.catalog.newslots;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import android.support.v7.widget.DefaultItemAnimator;

import tv.privotia.android.R;
import tv.privotia.android.api.ads.DisplayAdManager;
import tv.privotia.android.gui.catalog.OnCatalogSelectedListener;
import tv.privotia.android.gui.holder.AbstractImageObjectHolder;
import tv.privotia.android.gui.util.DisplayAdFragment;

/**
 * this class represents Catalog screen
 */
public class CatalogFragmentNewSlots extends DisplayAdFragment implements AbstractImageObjectHolder.MyClickListener {

    public static final String TAG = CatalogFragmentNewSlots.class.getSimpleName();
    public RecyclerView.LayoutManager mLayoutManager;
    public FrameLayout mView;

    public RecyclerView mRecyclerView;
    public NewSlotsAdapter mAdapter;

    public OnCatalogSelectedListener mCallback;

    @Override
    public FrameLayout getExpandParentContainer() {
        return mView;
    }

    @Override
    public void handleHideAd() {
        if (mAdapter != null) {
            mAdapter.hideAd();
        }
    }

    @Override
    public void handleShowAd() {
        if (mAdapter != null) {
            mAdapter.showAd();
        }
    }

    @Override
    public DisplayAdManager.Page getDisplayAdPageName() {
        return DisplayAdManager.Page.Catalog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // When the host does not implement the listener, the cast throws and mCallback stays
            // null, so onItemClick returns without doing anything.
            mCallback = (OnCatalogSelectedListener) context;
        } catch (ClassCastException e) {
            // the host does not listen for slot selection; clicks are ignored
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = (FrameLayout) inflater.inflate(R.layout.fragment_catalog_new, container, false);
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.my_recycler_view);

        // A span count of 1 gives each adapter line a full-width row; how many cards a row holds
        // is decided by the adapter's line model.
        mLayoutManager = new GridLayoutManager(container.getContext(), 1);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // getContext returns null when the fragment is not attached; in that case no adapter is
        // created and the list stays empty.
        Context c = getContext();

        if (c != null) {
            mAdapter = new NewSlotsAdapter(c, CatalogFragmentNewSlots.this);
            mAdapter.setClickListener(this);
            mRecyclerView.setAdapter(mAdapter);
            // Returning true lets a changed item be animated on its existing holder, so a rebound
            // card updates in place instead of being cross-faded with a second holder.
            DefaultItemAnimator itemAnimator = new DefaultItemAnimator() {
                @Override
                public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
                    return true;
                }
            };
            mRecyclerView.setItemAnimator(itemAnimator);
        }

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mLayoutManager = null;
        mRecyclerView = null;
        // clear unregisters the adapter from the Catalog callbacks and drops its model, so it
        // cannot reload into a view that no longer exists.
        mAdapter.clear();
        mAdapter = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mCallback = null;
    }

    @Override
    public void onItemClick(int position,int slotNum, View v) {
        if (mCallback != null) {
            // position selects the adapter line and slotNum the 1-based card within it; a null id,
            // such as an empty second or third card, selects nothing.
            String slotId = mAdapter.getSlotId(position,slotNum);

            if (slotId != null) {
                mCallback.onCatalogSlotSelected(slotId, v);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        handleOnPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resume handling runs only when onCreateView built an adapter, which requires a context.
        if (mAdapter != null) {
            handleOnResume();
        }
    }
}
