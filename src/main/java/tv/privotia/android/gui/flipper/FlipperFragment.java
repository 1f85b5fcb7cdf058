/*
 * Hosts a horizontal list of flipper cards that advances by itself every mDelayMs while the
 * fragment is resumed. A main-thread Handler re-posts one runnable; onResume starts it, onPause
 * stops it, and every scroll pushes the next advance a full delay away. Card clicks, link opens
 * and touches from the adapter and holders are passed to the host activity, which is held weakly.
 * The layout manager's scroll state is saved with the instance state and applied when the list is
 * next built.
 */
package tv.privotia.android.gui.flipper;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import tv.privotia.android.R;
import tv.privotia.android.core.data.config.RemoteConfig;
import tv.privotia.android.gui.App;
import tv.privotia.android.gui.holder.AbstractImageObjectHolder;
import tv.privotia.android.gui.holder.OneWebViewObjectHolder;

public class FlipperFragment extends Fragment implements AbstractImageObjectHolder.MyClickListener, OneWebViewObjectHolder.WebClientListener {
    public static final String TAG = "FlipperFragment";
    public static final String SAVED_LAYOUT_MANAGER = "SAVED_LAYOUT_MANAGER";

    // Container Activity must implement this interface
    public interface OnFlipperSlotSelectedListener {
        void onFlipperSlotSelected(String id, View view);
        void onFlipperClipSelected(String clipId, String slotId, View view);
        void onOpenDeepLink(Uri uri);
        void onOpenLink(Uri url, String title);

        /**
         * Called for each motion event the list intercepts, taps and drags alike.
         */
        void onFlipperCardTouched();
    }

    public RecyclerView mRecyclerView;
    public FlipperAdapter mAdapter;
    public SnappingLinearLayoutManager mLayoutManager;

    // Use a WeakReference to ensure the Activity can be garbage collected
    public WeakReference<OnFlipperSlotSelectedListener> mCallback = new WeakReference<>(null);
    /**
     * Gate for auto advance, true between onResume and onPause; a run that finds it false stops
     * without re-posting.
     */
    public boolean mIsDoFlipperUpdate = false;
    /**
     * The one runnable posted to mHandler; removing this same object before each post keeps
     * repeated posts from piling up.
     */
    public Runnable updateFlipperAction = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    public Handler mHandler;
    public long mDelayMs;
    public Parcelable mLayoutManagerSavedState;

    public FlipperFragment() {
        // Seconds from remote config become milliseconds, e.g. 5 s gives 5000 ms; the handler uses
        // the main looper so each run touches views on the UI thread.
        mDelayMs = RemoteConfig.getInstance().getFlipperDelaySec() * 1000L;
        mHandler = new Handler(Looper.getMainLooper());
    }

    private void updateProgress() {
        // Drops any pending run first so the re-post below leaves a single timer.
        mHandler.removeCallbacks(updateFlipperAction);
        if (!mIsDoFlipperUpdate) return;

        // Move next card.
        int nextPos = mLayoutManager.findLastVisibleItemPosition() + 1;
        // Advances past the last card that is at least partly visible and wraps to the start; e.g.
        // with 4 cards and card 3 visible, 4 becomes 0.
        if (nextPos >= mAdapter.getItemCount()) nextPos = 0;

        // With no cards nothing scrolls, but the timer keeps running so cards added later are
        // advanced.
        if (mAdapter.getItemCount() > 0) {
            mRecyclerView.smoothScrollToPosition(nextPos);
        }

        mHandler.postDelayed(updateFlipperAction, mDelayMs);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented the callback interface
        try {
            // If the activity does not implement the listener the cast fails and mCallback keeps
            // its empty reference, so every callback below is skipped.
            mCallback = new WeakReference<>((OnFlipperSlotSelectedListener) context);
        } catch (ClassCastException e) {
            String se = context.toString() + " must implement OnHeadlineSelectedListener";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_flipper, container, false);

        // Get a reference to the RecyclerView
        mRecyclerView = rootView.findViewById(R.id.my_recycler_view);

        // Reports each touch to the host and returns false, so the list still scrolls and children
        // still get their clicks.
        mRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                OnFlipperSlotSelectedListener callback = mCallback.get();
                if (callback != null) callback.onFlipperCardTouched();
                return false;
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {

            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

            }
        });

        // Use a linear layout manager
        mLayoutManager = new SnappingLinearLayoutManager(App.getInstance().getApplicationContext(), RecyclerView.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Specify an adapter
        mAdapter = new FlipperAdapter();
        mAdapter.setClickListener(this);
        mAdapter.setWebListener(this);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Any scroll, by the user or by updateProgress itself, restarts the full delay, so
                // the next advance comes mDelayMs after the last scroll callback.
                mHandler.removeCallbacks(updateFlipperAction);
                mHandler.postDelayed(updateFlipperAction, mDelayMs);
            }
        });

        // Applies the scroll state kept by onViewStateRestored, if this instance holds one.
        if (mLayoutManagerSavedState != null) mLayoutManager.onRestoreInstanceState(mLayoutManagerSavedState);

        return rootView;
    }

    @Override
    public void onItemClick(int pos, int adapterPosition, View v) {
        // Negative positions are ignored.
        if (pos < 0) return;

        OnFlipperSlotSelectedListener callback = mCallback.get();
        if (callback != null) {
            // Recommendation cards report a clip together with its slot; other cards report only
            // the slot.
            if (mAdapter.isRecommendation(pos)) {
                callback.onFlipperClipSelected(mAdapter.getClipId(pos), mAdapter.getSlotId(pos), v);
            } else {
                // Notify the parent activity of selected item
                callback.onFlipperSlotSelected(mAdapter.getSlotId(pos), v);
            }
        }
    }

    @Override
    public void onOpenDeepLink(int pos, WebView webView, Uri uri) {

        OnFlipperSlotSelectedListener callback = mCallback.get();
        if (callback != null) callback.onOpenDeepLink(uri);
    }

    @Override
    public void onOpenLink(int pos, WebView webView, Uri uri) {
        OnFlipperSlotSelectedListener callback = mCallback.get();
        // The link is passed along with the title of the card at pos.
        if (callback != null) callback.onOpenLink(uri, mAdapter.getItemTitle(pos));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing the flag makes a run that is still posted, such as one re-posted by onScrolled,
        // return without scrolling.
        mIsDoFlipperUpdate = false;
        mHandler.removeCallbacks(updateFlipperAction);
    }

    @Override
    public void onResume() {
        super.onResume();

        mIsDoFlipperUpdate = true;
        // The first advance comes a full delay after the fragment is shown.
        mHandler.postDelayed(updateFlipperAction, mDelayMs);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save layout manager state
        RecyclerView rv = mRecyclerView;
        // Before onCreateView there is no list, and no scroll state is saved.
        RecyclerView.LayoutManager layoutManager = rv != null ? rv.getLayoutManager() : null;
        if (layoutManager != null) outState.putParcelable(SAVED_LAYOUT_MANAGER, layoutManager.onSaveInstanceState());

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Kept for onCreateView, which applies it when it next builds the list.
            mLayoutManagerSavedState = savedInstanceState.getParcelable(SAVED_LAYOUT_MANAGER);
        }
        super.onViewStateRestored(savedInstanceState);
    }
}
