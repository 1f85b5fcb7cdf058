/*
 * Shows the live TV flipper as a horizontal RecyclerView and advances it on a timer. A Runnable on
 * the main-thread Handler scrolls to the card after the last visible one, wrapping to the first.
 * It reposts itself every mDelayMs while mIsDoFlipperUpdate is true: onResume starts it, onPause
 * stops it, and any scroll restarts the countdown. Card taps, arrow taps and web links go to the
 * host activity through a weak OnFlipperSlotSelectedListener reference, which stays empty if the
 * activity does not implement it. The layout manager's scroll state is saved with the instance
 * state and applied again in onCreateView when it was restored earlier.
 */
package tv.privotia.android.gui.livetv;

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
import tv.privotia.android.gui.flipper.FlipperFragment.OnFlipperSlotSelectedListener;
import tv.privotia.android.gui.flipper.SnappingLinearLayoutManager;
import tv.privotia.android.gui.holder.OneWebViewObjectHolder.WebClientListener;

public class LivetvFragment extends Fragment implements  FlipperLivestreamObjectHolder.MyClickListener,
                                                        WebClientListener {

    public static final String TAG = "LivetvFragment";
    public static final String SAVED_LAYOUT_MANAGER = "SAVED_LAYOUT_MANAGER";
    /**
     * The reference starts empty, so get() returns null and every forward is skipped until
     * onAttach fills it.
     */
    public WeakReference<OnFlipperSlotSelectedListener> mCallback = new WeakReference<OnFlipperSlotSelectedListener>(null);
    public boolean mIsDoFlipperUpdate = false;

    public RecyclerView mRecyclerView;
    public LivetvAdapter mAdapter;
    public SnappingLinearLayoutManager mLayoutManager;
    public Parcelable mLayoutManagerSavedState;

    public Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Seconds from the remote config become milliseconds as a long, for example 5 becomes 5000.
     * The value is read once, when the fragment is constructed.
     */
    public long mDelayMs = RemoteConfig.getInstance().getFlipperDelaySec() * 1000l;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface throws ClassCastException here, which
            // is caught, so mCallback keeps its empty reference.
            mCallback = new WeakReference<OnFlipperSlotSelectedListener>((OnFlipperSlotSelectedListener) activity);
        } catch (ClassCastException e) {
            String error =  activity.toString() + " must implement OnHeadlineSelectedListener";
        }
    }

    // ------------------------------------------------- LIFE CYCLE -------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_flipper, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);


        mRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override public void onTouchEvent(RecyclerView rv, MotionEvent e) {}
            @Override public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
            // Returning false lets the touch reach the cards. This hook only tells the host that
            // the flipper was touched.
            @Override public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                OnFlipperSlotSelectedListener listener = mCallback.get();
                if ( listener != null ) {
                    listener.onFlipperCardTouched();
                }
                return false;
            }
        });

        // 0: horizontal orientation
        mLayoutManager = new SnappingLinearLayoutManager(App.getInstance().getApplicationContext(), 0, false);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new LivetvAdapter();
        // This must happen before the RecyclerView creates holders, because onCreateViewHolder
        // reads mListener without a null check.
        mAdapter.setClickListener(this);

        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Removing first keeps at most one run queued. Continued scrolling, including the
                // timer's own smooth scroll, pushes the next advance back by mDelayMs.
                mHandler.removeCallbacks(updateFlipperAction);
                mHandler.postDelayed(updateFlipperAction, mDelayMs);
            }
        });



        // onViewStateRestored fills this field, and when it is set the earlier scroll position is
        // applied to the new layout manager.
        if ( mLayoutManagerSavedState != null ) {
            mRecyclerView.getLayoutManager().onRestoreInstanceState(mLayoutManagerSavedState);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // updateProgress checks this flag, so a run that fires after onPause does nothing and does
        // not repost itself.
        mIsDoFlipperUpdate = true;
        mHandler.postDelayed(updateFlipperAction, mDelayMs);
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsDoFlipperUpdate = false;
        mHandler.removeCallbacks(updateFlipperAction);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(SAVED_LAYOUT_MANAGER, mRecyclerView.getLayoutManager().onSaveInstanceState());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            // The state is only stored here and applied the next time onCreateView runs with it
            // set.
            mLayoutManagerSavedState = savedInstanceState.getParcelable(SAVED_LAYOUT_MANAGER);
        }
        super.onViewStateRestored(savedInstanceState);
    }



    // ---------------------------------- private methods ------------------------------------

    public Runnable updateFlipperAction = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    private void updateProgress() {
        // This clears any other queued copy, for example one posted by onScrolled, so only one run
        // remains.
        mHandler.removeCallbacks(updateFlipperAction);

        if ( mIsDoFlipperUpdate ) {
            int pos = mLayoutManager.findLastVisibleItemPosition();

            // last item is visible
            if ( ++pos >= mAdapter.getItemCount() ) {
                pos = 0;
            }

            // With no entries nothing scrolls, but the run is still reposted, so the timer keeps
            // running until onPause.
            if ( mAdapter.getItemCount() > 0 ) {
                mRecyclerView.smoothScrollToPosition(pos);
            }

            mHandler.postDelayed(updateFlipperAction, mDelayMs);
        }
    }


    // ------------------------------------------------- Interfaces -------------------------------------------------------

    @Override
    public void onItemClick(int position, View v) {
        if ( position < 0 ) {
            return;
        }

        OnFlipperSlotSelectedListener listener = mCallback.get();
        if ( listener != null ) {
            // getSlotId can return null for a position outside the list, and that value is passed
            // on as it is.
            listener.onFlipperSlotSelected(mAdapter.getSlotId(position), v);
        }
    }

    @Override
    public void onNextClick(int position, View v) {
        if ( position < 0 ) {
            return;
        }

        int itemCount = mAdapter.getItemCount();

        // With 3 items, next on position 1 jumps to 2, and next on position 2 does nothing.
        // scrollToPosition jumps directly, while the timer scrolls smoothly.
        if ( itemCount > (position + 1) ) {
            mLayoutManager.scrollToPosition(position + 1);
        }
    }

    @Override
    public void onPrevClick(int position, View v) {
        // Position 0 has no previous card, and the adapter also hides the prev arrow there.
        if ( position < 1 ) {
            return;
        }

        mLayoutManager.scrollToPosition(position - 1);
    }

    @Override
    public void onOpenLink(int position, WebView view, Uri uri) {
        OnFlipperSlotSelectedListener listener = mCallback.get();
        if ( listener != null ) {
            // The link is forwarded with the card's title, which is "" when the position has no
            // entry.
            listener.onOpenLink(uri, mAdapter.getItemTitle(position));
        }
    }

    @Override
    public void onOpenDeepLink(int position, WebView view, Uri uri) {
        OnFlipperSlotSelectedListener listener = mCallback.get();
        if ( listener != null ) {
            // Deep links are forwarded with the URI only, without a title.
            listener.onOpenDeepLink(uri);
        }
    }

}
