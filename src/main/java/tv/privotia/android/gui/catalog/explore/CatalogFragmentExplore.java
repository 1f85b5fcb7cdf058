package tv.privotia.android.gui.catalog.explore;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

import tv.privotia.android.R;
import tv.privotia.android.api.ads.DisplayAdManager;
import tv.privotia.android.api.catalog.Catalog;
import tv.privotia.android.core.data.catalog.Slot;
import tv.privotia.android.gui.catalog.OnCatalogSelectedListener;
import tv.privotia.android.gui.catalog.top.TopAdapter;
import tv.privotia.android.gui.holder.AbstractImageObjectHolder;
import tv.privotia.android.gui.util.DisplayAdFragment;

/**
 * Explore tab: the catalog's explore slots that are not yet in the program, in lines of slots
 * with a banner line. Slot taps go to the host activity.
 */
public class CatalogFragmentExplore extends DisplayAdFragment implements AbstractImageObjectHolder.MyClickListener {

    public static final String TAG = CatalogFragmentExplore.class.getSimpleName();

    public OnCatalogSelectedListener mCallback;
    public FrameLayout mView;
    public RecyclerView mRecyclerView;
    public TopAdapter mAdapter;

    @Override
    public void handleShowAd() {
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
        if (context instanceof OnCatalogSelectedListener) {
            mCallback = (OnCatalogSelectedListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = (FrameLayout) inflater.inflate(R.layout.fragment_catalog_explore, container, false);
        mRecyclerView = mView.findViewById(R.id.my_recycler_view);
        mRecyclerView.setLayoutManager(new GridLayoutManager(container.getContext(), 1));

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
        if (mAdapter != null) {
            handleOnResume();
        }
    }

    @Override
    public void onDestroyView() {
        mRecyclerView = null;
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
    public void onItemClick(int pos, int slotNumber, View view) {
        if (mCallback != null) {
            String slotId = mAdapter.getSlotId(pos, slotNumber);
            if (slotId != null) {
                mCallback.onCatalogSlotSelected(slotId, view);
            }
        }
    }
}
