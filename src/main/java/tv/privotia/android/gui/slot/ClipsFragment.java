/*
 * Shows the clips of one slot in a RecyclerView backed by ClipAdapter, built from the slot id,
 * preview URL and background colour passed in the fragment arguments. The host activity must
 * implement both listener interfaces, and onAttach enforces this. Clip taps and provider taps go
 * to the host. Long-press and item menus open a context menu whose entries depend on the adapter's
 * action for that position. Delete and download actions change the adapter, then log a view
 * refresh with the cached slot's keyword, or show an install dialog when download entries are
 * disabled; ad show and hide requests are passed on to the adapter.
 */
package tv.privotia.android.gui.slot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

import tv.privotia.android.R;
import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.ads.DisplayAdManager;
import tv.privotia.android.api.catalog.Catalog;
import tv.privotia.android.api.util.InstantAppHelper;
import tv.privotia.android.gui.util.ClipObjectHolder;
import tv.privotia.android.gui.util.ClipProviderObjectHolder;
import tv.privotia.android.gui.util.DisplayAdFragment;
import tv.privotia.android.gui.util.IOLHelper;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Slot;

public class ClipsFragment extends DisplayAdFragment implements ClipObjectHolder.MyClickListener, ClipProviderObjectHolder.ProviderClickedListener {
    /**
     * Held weakly so this field does not keep the host reachable, which is why every use checks
     * get() for null before calling it.
     */
    public WeakReference<OnClipClickedListener> mOnClipClickedListener;
    public ClipProviderObjectHolder.ProviderClickedListener mProviderClickedListener;
    /**
     * Read from the "mSlotId" argument in onCreateView and null before that; Cache and Catalog
     * lookups in this class all use it.
     */
    public String mSlotId;

    @Override
    public String getSlotId() {
        return mSlotId;
    }

    @Override
    public void handleShowAd() {
        // mAdapter stays null until onCreateView runs with arguments, so ad requests arriving
        // earlier, or for a fragment without arguments, do nothing.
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
    public DisplayAdManager.Page getDisplayAdPageName() {
        return DisplayAdManager.Page.Slot;
    }

    @Override
    public FrameLayout getExpandParentContainer() {
        // The inflated root layout is the container an expanded ad uses; it is null until
        // onCreateView has run.
        return mView;
    }

    public ClipAdapter mAdapter;
    public FrameLayout mView;
    public LinearLayoutManager mLayoutManager;
    public ContextMenuRecyclerView mRecyclerView;

    public interface OnClipClickedListener {
        void onClipClicked(String id);
    }

    public ClipsFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // handleOnResume only runs once an adapter exists, while onPause calls handleOnPause
        // unconditionally.
        if (mAdapter != null) {
            handleOnResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        handleOnPause();
    }

    @Override
    public void onDestroy() {
        // The adapter's audio service is unbound before the superclass tears the fragment down.
        if (mAdapter != null) {
            mAdapter.unbindAudioService();
        }
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Each cast is checked separately, so the rethrown message names the interface the
            // context lacks, and attaching fails immediately instead of on the first click.
            mProviderClickedListener = (ClipProviderObjectHolder.ProviderClickedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ProviderClickedListener");
        }
        try {
            mOnClipClickedListener = new WeakReference<>((OnClipClickedListener) context);
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnClipClickedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = (FrameLayout) inflater.inflate(R.layout.fragment_clips, container, false);
        mRecyclerView = (ContextMenuRecyclerView) mView.findViewById(R.id.my_recycler_view);
        // The view is inflated and registered for context menus before the argument check, but
        // without arguments the method returns null and no adapter is created.
        registerForContextMenu(mRecyclerView);
        Bundle arguments = getArguments();
        if (arguments == null) {
            return null;
        }
        mSlotId = getArguments().getString("mSlotId");
        String slotPreviewUrl = getArguments().getString("mSlotPreviewUrl");
        String slotBackgroundColor = getArguments().getString("mSlotBackgroundColor");
        // The fragment itself is passed in along with the three argument strings, then registered
        // again below as both the click listener and the provider listener.
        mAdapter = new ClipAdapter(mSlotId, slotPreviewUrl, slotBackgroundColor, this);
        mAdapter.setClickListener(this);
        mAdapter.setProviderClickListener(this);
        mLayoutManager = new LinearLayoutManager(container.getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mRecyclerView.setAdapter(mAdapter);

        // Runs after setAdapter so the first loaded clip's position can be scrolled to; a result
        // of -1 leaves the list at the top.
        scrollToFirstLoadedClip();

        Catalog catalog = Catalog.getInstance();
        tv.privotia.android.core.data.catalog.Slot slot = catalog != null ? catalog.getSlot(mSlotId) : null;
        // An ad page is selected only when the catalog exists, has this slot, and the slot is not
        // flagged as having no advertisement; a missing catalog or slot means no ad.
        if (slot != null && !slot.getIsNoAdvertisement()) {
            onFragmentSelected(0);
        }

        return mView;
    }

    private void scrollToFirstLoadedClip() {
        int mClipId = mAdapter.getFirstLoadedClipPos();
        setItemPosition(mClipId);
    }

    public void updateClipData() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Tells the adapter that the clip set changed, unlike updateClipData, which only asks the
     * adapter to redraw its current data.
     */
    public void notitfyClipsChanged() {
        if (mAdapter != null) {
            mAdapter.onClipsChanged();
        }
    }


    private void setItemPosition(int position) {
        // -1 is skipped, as is any call before the layout manager exists; otherwise the item is
        // placed 10 pixels below the top edge, so position 3 puts the fourth row just under the
        // top.
        if (mLayoutManager != null && position != -1) {
            mLayoutManager.scrollToPositionWithOffset(position, 10);
        }
    }

    public void showAd() {
        if (mAdapter != null) {
            mAdapter.showAd();
        }
    }

    public void hideAd() {
        if (mAdapter != null) {
            mAdapter.hideAd();
        }
    }

    public void setShowProvider() {
        if (mAdapter != null) {
            mAdapter.setShowProvider();
        }
    }

    @Override
    public void onItemClick(int position, int id, View view) {
        // Negative positions are ignored, which covers rows that no longer have an adapter
        // position, and a null clip id is not forwarded.
        if (position < 0) {
            return;
        }
        if (mOnClipClickedListener != null) {
            String clipId = mAdapter.getClipId(position);
            if (clipId != null && mOnClipClickedListener.get() != null) {
                mOnClipClickedListener.get().onClipClicked(clipId);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (getActivity() != null) {
            getActivity().getMenuInflater().inflate(R.menu.menu_clip, menu);
            // The position comes from the RecyclerContextMenuInfo that ContextMenuRecyclerView
            // stored when the menu was requested for a child, and it also supplies the header
            // title.
            int position = ((ContextMenuRecyclerView.RecyclerContextMenuInfo) menuInfo).position;
            menu.setHeaderTitle(mAdapter.getClipTitle(position));

            MenuItem bookmark = menu.findItem(R.id.action_clip_bookmark);
            MenuItem delete = menu.findItem(R.id.action_clip_delete);
            MenuItem deleteAndHide = menu.findItem(R.id.action_clip_delete_and_hide);

            // The adapter's action for the row decides which entries show and how they are titled;
            // for example Download shows the bookmark entry retitled as download and hides delete,
            // while both StopDownload cases retitle delete as "do not load".
            switch (mAdapter.getAction(position)) {
                case Bookmark_Delete:
                    bookmark.setVisible(true);
                    delete.setVisible(true);
                    deleteAndHide.setVisible(true);
                    break;
                case Bookmark_StopDownload:
                    bookmark.setVisible(true);
                    delete.setVisible(true);
                    delete.setTitle(R.string.action_clip_do_not_load);
                    deleteAndHide.setVisible(true);
                    break;
                case StopDownload:
                    bookmark.setVisible(false);
                    delete.setVisible(true);
                    delete.setTitle(R.string.action_clip_do_not_load);
                    deleteAndHide.setVisible(true);
                    break;
                case Download:
                    bookmark.setVisible(true);
                    bookmark.setTitle(R.string.action_clip_download);
                    delete.setVisible(false);
                    deleteAndHide.setVisible(true);
                    break;
                case Delete:
                    bookmark.setVisible(false);
                    delete.setVisible(true);
                    deleteAndHide.setVisible(true);
                    break;
                case None:
                    bookmark.setVisible(false);
                    delete.setVisible(false);
                    deleteAndHide.setVisible(false);
                    deleteAndHide.setVisible(true);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The same stored menu info gives the row. Each handled entry returns true so the event is
        // consumed, and any other id falls through to the superclass.
        int position = ((ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo()).position;
        switch (item.getItemId()) {
            case R.id.action_clip_delete_and_hide:
                mAdapter.removeClipFromCardAndHide(position);
                // After the adapter change, the slot is looked up in Cache and, if present, a view
                // refresh is logged under its keyword with the "slot-detail/" path.
                Slot slot = Cache.getSlot(mSlotId);
                if (slot != null) {
                    IOLHelper.logEventViewRefresh(slot.getNuggadKeyword(), "slot-detail/");
                }
                return true;

            case R.id.action_clip_delete:
                mAdapter.removeClipFromCard(position);
                slot = Cache.getSlot(mSlotId);
                if (slot != null) {
                    IOLHelper.logEventViewRefresh(slot.getNuggadKeyword(), "slot-detail/");
                }
                return true;

            case R.id.action_clip_bookmark:
                // Manual download only runs when the configuration allows download entries;
                // otherwise the user is offered the install dialog instead.
                if (AppConfiguration.getInstance().isDownloadEntries()) {
                    mAdapter.setClipManualDownload(position);
                    slot = Cache.getSlot(mSlotId);
                    if (slot != null) {
                        IOLHelper.logEventViewRefresh(slot.getNuggadKeyword(), "slot-detail/");
                    }
                } else {
                    Activity activity = getActivity();
                    showDownloadNotSupportedInstallApp(activity);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    public void onAudioStart() {
        if (mAdapter != null) {
            // The adapter's audio service is bound with true when audio starts; onDestroy undoes
            // this with unbindAudioService.
            mAdapter.bindAudioService(true);
        }
    }

    @Override
    public void onDeleteButtonClick(int position) {
        // Delete from the row's button uses the same configuration gate as download, so when
        // download entries are disabled it also shows the install dialog instead of removing the
        // clip.
        if (AppConfiguration.getInstance().isDownloadEntries()) {
            mAdapter.removeClipFromCard(position);
            Slot slot = Cache.getSlot(mSlotId);
            if (slot != null) {
                IOLHelper.logEventViewRefresh(slot.getNuggadKeyword(), "slot-detail/");
            }
        } else {
            Activity activity = getActivity();
            showDownloadNotSupportedInstallApp(activity);
        }
    }

    @Override
    public void onDownloadButtonClick(int position) {
        if (AppConfiguration.getInstance().isDownloadEntries()) {
            mAdapter.setClipManualDownload(position);
            Slot slot = Cache.getSlot(mSlotId);
            if (slot != null) {
                IOLHelper.logEventViewRefresh(slot.getNuggadKeyword(), "slot-detail/");
            }
        } else {
            Activity activity = getActivity();
            showDownloadNotSupportedInstallApp(activity);
        }
    }

    private void showDownloadNotSupportedInstallApp(final Activity activity) {
        // Builds a two-button dialog on the given activity: the positive button dismisses it and
        // starts the instant-app install with SlotActivity's request code, and cancel only
        // dismisses it.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_title_install_instant_app)
                .setMessage(R.string.functionOnlyInFullVersion)
                .setPositiveButton(R.string.dialog_button_install_instant_app, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        InstantAppHelper.install(activity, SlotActivity.RC_INSTALL_APP);
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    public void onCatalogProviderSelected(String providerId, View viewParent) {
        // Provider selections from the adapter are passed straight to the host listener captured
        // in onAttach.
        mProviderClickedListener.onCatalogProviderSelected(providerId, viewParent);
    }

    @Override
    public void onItemMenuClick(View viewParent) {
        // Goes through ContextMenuRecyclerView so the row's position and id are recorded before
        // the menu is built.
        mRecyclerView.showContextMenuForChild(viewParent);
    }
}
