/*
 * Shows the station catalog as a one-column RecyclerView whose rows come from StationsAdapter, and
 * relays the base class's display-ad show and hide hooks to that adapter. Slot clicks come back
 * through onItemClick, which asks the adapter for the provider id and passes it to the host
 * context when that context implements OnCatalogSelectedListener. View fields are built in
 * onCreateView and released in onDestroyView, while the callback lives from onAttach to onDetach.
 */
package tv.privotia.android.gui.catalog.stations;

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

public class CatalogFragmentStations extends DisplayAdFragment implements AbstractImageObjectHolder.MyClickListener {
    public static final String TAG = "ProgramFragment";
    /**
     * Set in onAttach only when the host context implements the listener and cleared in onDetach,
     * so every use checks it for null.
     */
    public OnCatalogSelectedListener mCallback;
    public FrameLayout mView;
    public RecyclerView mRecyclerView;
    public StationsAdapter mAdapter;
    public RecyclerView.LayoutManager mLayoutManager;

    @Override
    public DisplayAdManager.Page getDisplayAdPageName() {
        return DisplayAdManager.Page.Catalog;
    }

    @Override
    public FrameLayout getExpandParentContainer() {
        return mView;
    }

    @Override
    public void handleHideAd() {
        // The adapter is null before onCreateView, when getContext() was null there, and after
        // onDestroyView, so ad requests in those windows are dropped.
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
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mCallback = (OnCatalogSelectedListener) context;
        } catch (ClassCastException e) {
            // контекст не реализует слушатель: mCallback остаётся пустым
            String message = context.toString() + " must implement OnHeadlineSelectedListener";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = (FrameLayout) inflater.inflate(R.layout.fragment_catalog_stations, container, false);

        mRecyclerView = (RecyclerView) mView.findViewById(R.id.my_recycler_view);

        // A span count of 1 makes every adapter item a full-width row; several stations share a
        // row because each row holder has several slots.
        mLayoutManager = new GridLayoutManager(container.getContext(), 1);

        mRecyclerView.setLayoutManager(mLayoutManager);

        if (getContext() != null) {
            // The fragment goes in twice: as the host the banner row needs when its view is made,
            // and as the click listener each card holder receives.
            mAdapter = new StationsAdapter(getContext(), this);
            mAdapter.setClickListener(this);

            mRecyclerView.setAdapter(mAdapter);

            // при изменении элемента переиспользуем тот же холдер
            DefaultItemAnimator animator = new DefaultItemAnimator() {
                @Override
                public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
                    return true;
                }
            };

            mRecyclerView.setItemAnimator(animator);
        }

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mRecyclerView = null;
        mLayoutManager = null;
        // clear() removes the adapter from the Catalog singleton's callbacks and drops its model,
        // listener and catalog before this reference is released.
        mAdapter.clear();
        mAdapter = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onItemClick(int iLine, int iSlot, View view) {
        if (mCallback != null) {
            // iLine is the adapter position of the row and iSlot the 1-based slot inside it.
            String id = mAdapter.getProviderId(iLine, iSlot);
            if (id != null) {
                mCallback.onCatalogProviderSelected(id, view);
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

        if (mAdapter != null) {
            handleOnResume();
        }
    }


}
