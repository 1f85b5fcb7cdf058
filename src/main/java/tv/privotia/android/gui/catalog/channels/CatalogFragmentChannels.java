/*
 * Lists the channels of a category in a one-column RecyclerView backed by ChannelsAdapter, and
 * forwards taps to the host through OnCatalogSelectedListener. The "categoryId" and
 * "NOT_SELECTABLE_PARAM" arguments are read when the view is created. The DisplayAdFragment hooks
 * pause, resume, show and hide ads through the adapter. View references are dropped in
 * onDestroyView and the host callback in onDetach, so the later handlers check for null.
 */
package tv.privotia.android.gui.catalog.channels;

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
 * Fragment showing the channels of a category.
 */
public class CatalogFragmentChannels extends DisplayAdFragment implements AbstractImageObjectHolder.MyClickListener {

    public static final String TAG = "CatalogFragmentChannels";

    public RecyclerView mRecyclerView;
    public RecyclerView.LayoutManager mLayoutManager;
    public ChannelsAdapter mAdapter;
    public FrameLayout mView;
    public String mCategoryId;

    /**
     * Set from the host in onAttach; it stays null when the host does not implement the interface,
     * and taps are then ignored.
     */
    public OnCatalogSelectedListener mCallback;

    public CatalogFragmentChannels() {
    }

    @Override
    public DisplayAdManager.Page getDisplayAdPageName() {
        return DisplayAdManager.Page.Catalog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A failed cast is caught, so the fragment still attaches to a host that cannot take
        // selections.
        try {
            mCallback = (OnCatalogSelectedListener) context;
        } catch (ClassCastException e) {
            String error = context.toString() + " must implement OnCatalogSelectedListener";

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        boolean notSelectable = false;

        // Reset on every view creation, so an id from an earlier view cannot survive when
        // arguments are missing.
        mCategoryId = null;

        if (getArguments() != null) {
            mCategoryId = getArguments().getString("categoryId");

            notSelectable = getArguments().getBoolean("NOT_SELECTABLE_PARAM");
        }

        mView = (FrameLayout) inflater.inflate(R.layout.fragment_catalog_categories, container, false);

        mRecyclerView = (RecyclerView) mView.findViewById(R.id.my_recycler_view);

        // A span count of 1 makes the grid a single column.
        mLayoutManager = new GridLayoutManager(container.getContext(), 1);
        mRecyclerView.setLayoutManager(mLayoutManager);

        if (getContext() != null) {
            mAdapter = new ChannelsAdapter(getContext(), mCategoryId, this);
            mAdapter.setClickListener(this);

            mRecyclerView.setAdapter(mAdapter);
        }

        // Returning true lets change animations reuse the same ViewHolder instead of building a
        // second one to cross-fade.
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator() {
            @Override
            public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
                return true;
            }
        };
        mRecyclerView.setItemAnimator(itemAnimator);

        // This lets a host that does not page between fragments mark this one selected at position
        // 0 right away.
        if (notSelectable) onFragmentSelected(0);

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mRecyclerView = null;
        mLayoutManager = null;

        // The adapter is cleared before its reference is dropped.
        mAdapter.clear();
        mAdapter = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onItemClick(int resId, int position, View shareView) {

        if (mCallback != null) {
            // The adapter maps the tapped resource id and position to an id; when it returns null,
            // nothing is forwarded.
            String channelId = mAdapter.getChannelId(resId, position);

            if (channelId != null) {

                // Without a category id the tapped item is reported as a category; otherwise it is
                // reported as a channel.
                if (mCategoryId == null) {
                    mCallback.onCatalogCategorySelected(channelId, shareView);
                } else {
                    mCallback.onCatalogChannelSelected(channelId, shareView);
                }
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
        // Ad handling resumes only while an adapter exists, which is not the case after
        // onDestroyView or when no context was available.
        if(mAdapter != null)
            handleOnResume();
    }

    @Override
    public FrameLayout getExpandParentContainer() {
        // The root FrameLayout is the container DisplayAdFragment uses for expanding ads.
        return mView;
    }

    @Override
    public void handleHideAd() {
        // The null check covers calls that arrive after onDestroyView has dropped the adapter.
        if(mAdapter != null)
            mAdapter.hideAd();
    }
    @Override
    public void handleShowAd() {
        if(mAdapter != null)
            mAdapter.showAd();
    }
}
