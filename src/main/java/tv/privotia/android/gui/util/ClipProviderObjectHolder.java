/*
 * Hosts a horizontal carousel of stations inside a row and auto-advances it: any scroll schedules
 * updateFlipperAction after mDelayMs, and each run scrolls one item past the last visible one,
 * wrapping to the start, then reschedules itself. Taps on a station are turned into a provider id
 * by the adapter and passed to the callback set through setProviderClickedCallback.
 */
package tv.privotia.android.gui.util;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import tv.privotia.android.R;
import tv.privotia.android.gui.catalog.stations.StationsAdapter;
import tv.privotia.android.gui.flipper.SnappingLinearLayoutManager;
import tv.privotia.android.gui.holder.AbstractImageObjectHolder;

@SuppressWarnings("unused")
public class ClipProviderObjectHolder extends RecyclerView.ViewHolder {

    public StationsAdapter mAdapter;
    public SnappingLinearLayoutManager mLayoutManager;
    public RecyclerView mRecyclerView;
    public ProviderClickedListener mCallback;

    public Handler mHandler;
    /**
     * Delay in milliseconds between automatic advances, and the idle time after the last scroll
     * before the next one.
     */
    public long mDelayMs = 5000;

    public ClipProviderObjectHolder(View itemView, Fragment fragment) {
        super(itemView);

        mHandler = new Handler();

        mRecyclerView = (RecyclerView) itemView.findViewById(R.id.my_recycler_view);

        // layout, 0 = horizontal orientation
        mLayoutManager = new SnappingLinearLayoutManager(itemView.getContext(), 0, false);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // data
        mAdapter = new StationsAdapter(itemView.getContext(), fragment);
        mAdapter.setClickListener(new AbstractImageObjectHolder.MyClickListener() {
            @Override
            public void onItemClick(int position, int index, View v) {

                String providerId = mAdapter.getProviderId(position, index);
                // Taps are ignored when the adapter yields no provider id for that position and
                // index, or when no callback has been set.
                if (providerId != null) {
                    if (mCallback != null) {
                        mCallback.onCatalogProviderSelected(providerId, v);
                    }
                }
            }
        });
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Removing before posting keeps at most one pending advance, so continuous
                // scrolling keeps pushing it back; the smooth scroll made by updateProgress also
                // lands here and restarts the wait.
                mHandler.removeCallbacks(updateFlipperAction);
                mHandler.postDelayed(updateFlipperAction, mDelayMs);
            }
        });
    }

    public final Runnable updateFlipperAction = new Runnable() {
        public void run() {
            updateProgress();
        }
    };

    /**
     * Update the position of the content
     */
    private void updateProgress() {

        mHandler.removeCallbacks(updateFlipperAction);

        // Example: with 6 items and item 5 the last visible, newPos is 6, out of range, so it
        // wraps to 0; with an empty adapter no scroll is made but the action is still rescheduled.
        int newPos = mLayoutManager.findLastVisibleItemPosition() + 1;
        if (newPos >= mAdapter.getItemCount()) {
            newPos = 0;
        }

        if (mAdapter.getItemCount() > 0) {
            mRecyclerView.smoothScrollToPosition(newPos);
        }

        mHandler.postDelayed(updateFlipperAction, mDelayMs);
    }

    // Interface to delegate the click.
    public void setProviderClickedCallback(ProviderClickedListener callback){

        mCallback = callback;
    }

    // notified when a provider was selected
    public interface ProviderClickedListener {
        void onCatalogProviderSelected(String provider, View v);
    }
}
