/*
 * Shows the program as a two-column RecyclerView grid driven by ProgramAdapter, where two view
 * types take the full width. Taps on slot and tile rows go to the hosting activity through a
 * weakly held OnProgramFragmentListener. An ItemTouchHelper lets the user drag movable rows and
 * swipe deletable rows away. A swipe deletes through the adapter and shows a toast with an undo
 * button; the fragment coordinates with the UndoManager singleton and tells the listener when an
 * undo window opens and closes. Ad show and hide requests from the DisplayAdFragment base class
 * are passed on to the adapter.
 */
package tv.privotia.android.gui.program;

import android.support.v4.content.ContextCompat;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.github.johnpersano.supertoasts.library.Style;

import com.github.johnpersano.supertoasts.library.SuperActivityToast;
import com.github.johnpersano.supertoasts.library.SuperToast;

import java.lang.ref.WeakReference;

import tv.privotia.android.R;
import tv.privotia.android.api.ads.DisplayAdManager;
import tv.privotia.android.gui.holder.AbstractImageObjectHolder;
import tv.privotia.android.gui.util.DisplayAdFragment;
import tv.privotia.android.gui.util.IOLHelper;

public class ProgramFragment  extends DisplayAdFragment implements AbstractImageObjectHolder.MyClickListener {
    public static final String TAG = "ProgramFragment";
    public static final String TEXT_COLOR = "TEXT_COLOR";

    /**
     * Created in onCreateView and cleared in onDestroyView; most callbacks check it for null
     * first.
     */
    public ProgramAdapter mAdapter;
    /**
     * Held weakly so the fragment does not keep the activity reachable; it stays null if the
     * activity does not implement the listener.
     */
    public WeakReference<OnProgramFragmentListener> mCallback;
    /**
     * Non-null only while an undo toast is open; either toast listener and closeToast reset it.
     */
    public SuperActivityToast mToast;
    public RecyclerView mRecyclerView;

    public ViewGroup mView;

    /**
     * Host callbacks; onUndoStart and onUndoEnd mark the period in which an undo toast is offered.
     */
    public interface OnProgramFragmentListener {
        void onProgramSlotSelected(String slotId, View view);

        void onProgramTileSelected(String tileId, View view);

        void onUndoStart();

        void onUndoEnd();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The cast throws when the activity does not implement the listener; the exception is
        // caught, so mCallback is simply left null.
        try {
            this.mCallback = new WeakReference<OnProgramFragmentListener>(
                (OnProgramFragmentListener) activity);
        } catch (ClassCastException cce) {
            String errorMessage = activity.toString()
                + " must implement OnHeadlineSelectedListener";
        }
    }

    @Override
    public DisplayAdManager.Page getDisplayAdPageName() {
        return DisplayAdManager.Page.Program;
    }

    @Override
    public FrameLayout getExpandParentContainer() {
        // Reads from mView, so this works only after onCreateView has run.
        return (FrameLayout) mView.findViewById(R.id.fragment_program);
    }

    @Override
    public void handleHideAd() {
        if (mAdapter != null)
            mAdapter.hideAd();
    }

    @Override
    public void handleShowAd() {
        if (mAdapter != null)
            mAdapter.showAd();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mView = (ViewGroup) inflater.inflate(R.layout.fragment_program, container, false);
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.my_recycler_view);
        GridLayoutManager lLayout = new GridLayoutManager(container.getContext(), 2);
        // The lookup reads mAdapter, which is assigned further down; this works because the layout
        // manager asks for span sizes only during layout, after the adapter has been set.
        lLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int type = mAdapter.getItemViewType(position);

                // these view types span the full width
                if (type == 1 || type == 3) {
                    return 2;
                }
                return 1;
            }
        });
        mRecyclerView.setLayoutManager(lLayout);

        // Orientation is read from the activity; without an activity the adapter is built for
        // landscape.
        boolean isPortrait = false;
        if (getActivity() != null
            && getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            isPortrait = true;
        // The text color argument is optional; without it the adapter gets null.
        if (getArguments() != null && getArguments().containsKey(TEXT_COLOR))
            mAdapter = new ProgramAdapter(this, getArguments().getInt(TEXT_COLOR), isPortrait);
        else
            mAdapter = new ProgramAdapter(this, null, isPortrait);

        mRecyclerView.setNestedScrollingEnabled(false);

        mAdapter.setClickListener(this);
        mRecyclerView.setAdapter(mAdapter);
        addItemTouchHelper();

        // Returning true makes the animator run change animations on the same view holder instead
        // of cross-fading to a new one.
        DefaultItemAnimator animator = new DefaultItemAnimator() {
            @Override
            public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
                return true;
            }
        };
        mRecyclerView.setItemAnimator(animator);

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the adapter's contents together with the view.
        if (mAdapter != null)
            mAdapter.clear();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Detaching the adapter lets the RecyclerView drop its view holders.
        if (mRecyclerView != null)
            mRecyclerView.setAdapter(null);
    }

    @Override
    public void onItemClick(int position, int index, View view) {
        // Only view type 0, reported as a slot selection, and type 2, reported as a tile
        // selection, reach the listener; clicks on other types do nothing.
        if (mCallback != null) {
            int type = mAdapter.getItemViewType(position);
            switch (type) {
                case 0:
                    OnProgramFragmentListener callback = mCallback.get();
                    if (callback != null)
                        callback.onProgramSlotSelected(mAdapter.getSlotId(position), view);
                    break;
                case 2:
                    OnProgramFragmentListener callbackTile = mCallback.get();
                    if (callbackTile != null)
                        callbackTile.onProgramTileSelected(mAdapter.getSlotId(position), view);
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter != null) {
            // Tiles are refreshed before the base class's resume handling runs.
            mAdapter.refreschTiles();
            handleOnResume();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change with an open toast ends the pending undo through UndoManager.
        if (mToast != null)
            UndoManager.getInstance().dismissUndo();
    }


    @Override
    public void onPause() {
        super.onPause();
        handleOnPause();
    }

    public void addItemTouchHelper() {
        ItemTouchHelper callback = new ItemTouchHelper(
            new ItemTouchHelper.Callback() {
                @Override
                public boolean isLongPressDragEnabled() {
                    // Dragging is blocked while an undo is pending, so rows cannot be reordered
                    // between a swipe and its undo.
                    return !UndoManager.getInstance().isUndo();
                }

                @Override
                public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
                    // Dividing and multiplying by 1 keep the default swipe distance and escape
                    // velocity; only the velocity threshold below changes.
                    return super.getSwipeThreshold(viewHolder) / 1.0f;
                }

                @Override
                public float getSwipeEscapeVelocity(float defaultValue) {
                    return super.getSwipeEscapeVelocity(defaultValue) * 1.0f;
                }

                @Override
                public float getSwipeVelocityThreshold(float defaultValue) {
                    // One sixth of the default, so a much slower fling still counts as a swipe.
                    return super.getSwipeVelocityThreshold(defaultValue) / 6.0f;
                }

                @Override
                public boolean isItemViewSwipeEnabled() {
                    return true;
                }

                @Override
                public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    // 15 is UP | DOWN | LEFT | RIGHT, so movable rows drag in any direction; 32 is
                    // END, the only swipe direction, given only to rows the adapter can delete.
                    final int dragFlags = mAdapter.canMove(viewHolder.getAdapterPosition()) ? 15 : 0;
                    final int swipeFlags = mAdapter.canDelete(viewHolder.getAdapterPosition()) ? 32 : 0;
                    return makeMovementFlags(dragFlags, swipeFlags);

                }

                @Override
                public boolean onMove(RecyclerView recyclerView,
                                      RecyclerView.ViewHolder viewHolder,
                                      RecyclerView.ViewHolder target) {
                    // Accepting every move makes ItemTouchHelper call onMoved, where the adapter
                    // does the reorder; canDropOver already limits which targets are allowed.
                    return true;
                }

                @Override
                public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
                    return mAdapter.canMove(target.getAdapterPosition());
                }

                @Override
                public void onMoved(RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder,
                                    int fromPos,
                                    RecyclerView.ViewHolder target,
                                    int toPos,
                                    int x,
                                    int y) {
                    super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
                    // After the base call, the adapter reorders its data and the view refresh is
                    // logged.
                    mAdapter.onMoved(fromPos, toPos);
                    IOLHelper.logEventViewRefresh(null, "programme-overview/");
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder,
                                     int direction) {
                    // A swiped row is deleted with the undo toast offered.
                    deleteSlot(viewHolder.getAdapterPosition(), true);
                    IOLHelper.logEventViewRefresh(null, "programme-overview/");
                }

            });
        ItemTouchHelper itemTouchhelper = callback;
        itemTouchhelper.attachToRecyclerView(mRecyclerView);
    }

    public void closeToast() {
        // mCallback is read without a null check here, so this expects onAttach to have set it.
        OnProgramFragmentListener listener = mCallback.get();
        if (listener != null)
            listener.onUndoEnd();
        if (mToast != null) {
            mToast.dismiss();
            mToast = null;
        }
    }

    /**
     * Any pending undo is dismissed through UndoManager before the new deletion starts.
     */
    public void deleteSlot(int position, boolean showUndo) {
        UndoManager.getInstance().dismissUndo();
        // The title is read before onDelete changes the adapter, for use in the toast text and
        // listener tokens.
        final String title = mAdapter.getSlotName(position);
        mAdapter.onDelete(position);
        final Context context = getContext();
        // Without showUndo or a context, the row is deleted and no undo is offered.
        if (showUndo && context != null) {
            mToast = SuperActivityToast.create(context, new Style(), 2);
            mToast.setButtonText(getContext().getString(R.string.undo));
            mToast.setButtonIconResource(R.drawable.ic_undo_black_24dp);

            // The undo button clears mToast, asks UndoManager to restore the row and ends the undo
            // window for the listener.
            mToast.setOnButtonClickListener(title, null, new SuperActivityToast.OnButtonClickListener() {
                @Override
                public void onClick(View view, Parcelable token) {
                    mToast = null;
                    UndoManager.getInstance().doUndo();
                    OnProgramFragmentListener listener = mCallback.get();
                    if (listener != null)
                        listener.onUndoEnd();
                }
            });
            // A dismissal clears mToast, dismisses the pending undo and ends the window; unlike
            // the button path, it checks mCallback for null.
            mToast.setOnDismissListener(title, null, new SuperToast.OnDismissListener() {
                @Override
                public void onDismiss(View view, Parcelable token) {
                    mToast = null;
                    UndoManager.getInstance().dismissUndo();
                    if (mCallback != null) {
                        OnProgramFragmentListener listener = mCallback.get();
                        if (listener != null)
                            listener.onUndoEnd();
                    }
                }
            });
            mToast.setProgressBarColor(-1);
            mToast.setText(getString(R.string.undo_slot_removed, title));
            // The toast stays up for 4500 ms, after which the dismiss listener above runs.
            mToast.setDuration(4500);
            mToast.setFrame(3);
            mToast.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryPrivotia));
            mToast.setAnimations(1);
            // The listener hears onUndoStart before the toast shows, and onUndoEnd from whichever
            // toast listener runs.
            OnProgramFragmentListener listener = mCallback.get();
            if (listener != null)
                listener.onUndoStart();
            mToast.show();
        }
    }
}
