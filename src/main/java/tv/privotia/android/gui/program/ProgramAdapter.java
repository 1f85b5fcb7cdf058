/*
 * Feeds a RecyclerView with a program list of headers, slots, tiles and ad placeholders held in a
 * ProgramDataModel, and keeps that list in step with the catalog, the download controller, remote
 * program data and a helper listener. The constructor registers these callbacks and calls
 * buildProgram, which posts a full replacement of the model from PlaybackManager's playlist slots
 * to the main thread, trims the history and notifies a full data change. Later events either
 * rebuild the whole program or patch single positions with notifyItem calls; user moves and
 * deletes change the model first and then notify, and deletes wait for UndoManager before the
 * remote removal. Tile impressions are reported while binding only when mIsTackTileImpression is
 * true: rebuild paths clear it and a delayed main-thread runnable sets it again. clear() undoes
 * the constructor's registrations, while the helper listener follows attach and detach.
 */
package tv.privotia.android.gui.program;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import android.support.v4.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tv.privotia.android.R;
import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.catalog.Catalog;
import tv.privotia.android.api.catalog.CatalogCallback;
import tv.privotia.android.api.player.PlaybackManager;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.core.data.catalog.Slot;
import tv.privotia.android.core.data.config.RemoteConfig;
import tv.privotia.android.core.data.program.RemoteDataProgram;
import tv.privotia.android.gui.App;
import tv.privotia.android.gui.holder.AbstractImageObjectHolder;
import tv.privotia.android.gui.util.BannerAdObjectHolder;
import tv.privotia.android.gui.util.PicassoHelper;
import tv.privotia.android.gui.util.VideoAdObjectHolder;
import tv.privotia.android.hotsplots.HotsplotsHelper;
import tv.privotia.android.playlist.PlaylistCallback;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.playlist.data.Entry;
import tv.privotia.android.util.LiveTracker;

/**
 * Adapter class.
 * Creates Views, and handles onBindViewHolder/onCreateViewHolder.
 */
public class ProgramAdapter extends RecyclerView.Adapter<AbstractImageObjectHolder> implements
        CatalogCallback, PlaylistCallback, RemoteDataProgram.OnProgramChangedListener,
        HotsplotsHelper.HotsplotsHelperListener {

    /**
     * This is the view type for header items.
     */
    public static final int HEADER_TYPE = 1;
    /**
     * SLOT_TYPE and TILE_TYPE share one card layout and holder, and bindSlot tells them apart
     * through isTile.
     */
    public static final int SLOT_TYPE = 0;
    public static final int TILE_TYPE = 2;
    public static final int BANNER_TYPE = 3;
    public static final int VIDEO_AD_TYPE = 4;

    /**
     * Ordered list behind every adapter position; it must be changed before the matching notify
     * call, so the indexes given to RecyclerView describe the new state.
     */
    public ProgramDataModel mProgramDataModel;
    public UndoManager mUndoManager;
    /**
     * Gate for tile impression tracking in bindSlot; rebuild paths set it false and
     * mTackTileImpressionUpdater sets it back to true after the delay.
     */
    public boolean mIsTackTileImpression = true;
    public Handler mTackTileImpressionHandler;
    public Runnable mTackTileImpressionUpdater;

    /**
     * May be null, in which case headers keep the colour from their layout.
     */
    public final Integer mTextColor;

    /**
     * After 1000 milliseconds the tile impression will be send again.
     */
    private static final int MILLISECONDS_TILLMADE_TILEIMPRESSION = 1000;

    /**
     * Pairs a removed element with the position it had, so onUndo can put it back at the same
     * index and onDismissUndo can remove it remotely.
     */
    public class UndoSet {
        public int pos;
        public ProgramListElement slot;
    }

    /**
     * Read only when slot holders are created, so a listener set later reaches new holders only;
     * existing holders keep the one they got.
     */
    public WeakReference<AbstractImageObjectHolder.MyClickListener> listener = new WeakReference<>(null);
    /**
     * Weak so the adapter does not keep the fragment alive; every use checks get() for null.
     */
    public WeakReference<ProgramFragment> mFragment;

    /**
     * The fragment is used directly for its strings, and Fragment.getString needs it attached to a
     * context.
     */
    public ProgramAdapter(ProgramFragment fragment, Integer textColor, boolean bShowVideoAds) {
        mTextColor = textColor;
        mUndoManager = UndoManager.getInstance();
        // Bound to the main looper so the runnable that reopens the impression gate runs on the
        // same thread as the binds that read it.
        mTackTileImpressionHandler = new Handler(Looper.getMainLooper());
        mTackTileImpressionUpdater = new Runnable() {
            @Override
            public void run() {
                mIsTackTileImpression = true;
            }
        };

        mFragment = new WeakReference<>(fragment);
        // The model gets the localised titles for the favourites and history headers and the flag
        // that allows video ads.
        mProgramDataModel = new ProgramDataModel(fragment.getString(R.string.program_list_header_favorits),
                fragment.getString(R.string.program_list_header_history), bShowVideoAds);

        Catalog catalog = Catalog.getInstance();

        // Registers only while the catalog is not ready, then checks again: if it became ready
        // between the first check and addCallback, the notification could be missed, so
        // onCatalogParsed is called directly; at that point the model exists, so it only rebinds
        // and schedules the gate.
        if (!catalog.isCatalogReady()) {
            catalog.addCallback(this);

            if (catalog.isCatalogReady()) {
                onCatalogParsed(catalog);
            }
        }

        // The model is filled later on the main looper, so the list is empty when the constructor
        // returns.
        buildProgram();

        // Register at DownloadController.
        DownloadController.getDownloadController().addCallback(this);
        // Register at RemoteDataProgram
        RemoteDataProgram.getInstance().addOnProgramChangedListener(this);
    }

    /**
     * Bind header of program list to view.
     *
     * @param holder   holder view.
     * @param position current header position.
     */
    private void bindHeader(ProgramHeaderObjectHolder holder, final int position) {
        // A null element leaves whatever text the recycled holder showed before.
        ProgramListElement slot = mProgramDataModel.getSlot(position);
        if (slot != null) {
            holder.text.setText(slot.getName());
            Integer textColor = mTextColor;
            if (textColor != null) {
                holder.text.setTextColor(textColor);
            }
        }
    }

    /**
     * Bind one program slot to Program-Card view.
     *
     * @param holder   Holder object.
     * @param position postion in program.
     */
    @SuppressLint("SetTextI18n")
    private void bindSlot(ProgramOneSlotObjectHolder holder, int position) {
        // The application's base context supplies string and colour resources for the card text.
        Application app = App.getInstance();
        Context context = app.getBaseContext();

        Catalog catalog = Catalog.getInstance();

        ProgramListElement slot = mProgramDataModel.getSlot(position);

        if (slot == null) {
            return;
        }

        // The image's tag carries the slot id, next to the name as content description.
        holder.slotImage1.setContentDescription(slot.getName());

        // set slot id to holder
        holder.slotImage1.setTag(slot.getId());

        // The element's own preview URL wins; otherwise the catalog's slot preview is used, and
        // when the catalog has no such slot no image load starts at all.
        if (slot.getPreviewUrl() != null) {
            // show preview image via Picasso
            PicassoHelper.loadSlotPreviewInto(holder.slotImage1, 1, slot.getPreviewUrl(), slot.getId(), slot.getPlaceholderColorCode());
        } else {
            Slot firstSlot = catalog.getSlot(slot.getId());

            if (firstSlot != null) {
                // show preview image via Picasso
                PicassoHelper.loadSlotPreviewInto(holder.slotImage1, 1,
                        catalog.getPreviewUrl(firstSlot), slot.getId(), slot.getPlaceholderColorCode());
            }
        }

        // Text, colour and caps are reset because holders are recycled; later branches override
        // only some of them, e.g. only the new-clips case changes the colour.
        holder.text.setText("");
        holder.text.setTextColor(context.getResources().getColor(R.color.colorProgramCardText));
        holder.text.setAllCaps(false);

        // Maps the download state to an icon: NONE uses INVISIBLE so the icon keeps its space,
        // both downloading states get a grey icon, and both downloaded states choose a black
        // drawable with the active-switch tint or a white one with the accent tint, depending on
        // isUseProgramCardBlackPin.
        switch (slot.getAutomaticDownloadState()) {
            case NONE:
                holder.downloadState.setVisibility(View.INVISIBLE);
                break;
            case DOWNLOADING:
                holder.downloadState.setVisibility(View.VISIBLE);
                holder.downloadState.setImageResource(R.drawable.ic_check_circle_black_24dp);
                holder.downloadState.setColorFilter(ContextCompat.getColor(holder.downloadState.getContext(), R.color.grey_500));
                break;
            case DOWNLOADED:
                holder.downloadState.setVisibility(View.VISIBLE);
                if (AppConfiguration.getInstance().isUseProgramCardBlackPin()) {
                    holder.downloadState.setImageResource(R.drawable.ic_offline_pin_black_24dp);
                    holder.downloadState.setColorFilter(ContextCompat.getColor(holder.downloadState.getContext(), R.color.download_switch_active));
                } else {
                    holder.downloadState.setImageResource(R.drawable.ic_offline_pin_white_24dp);
                    holder.downloadState.setColorFilter(ContextCompat.getColor(holder.downloadState.getContext(), R.color.colorAccent));
                }
                break;
            case MANUEL_DOWNLOADING:
                holder.downloadState.setVisibility(View.VISIBLE);
                holder.downloadState.setImageResource(R.drawable.ic_check_black_24dp);
                holder.downloadState.setColorFilter(ContextCompat.getColor(holder.downloadState.getContext(), R.color.grey_500));
                break;
            case MANUEL_DOWNLOADED:
                holder.downloadState.setVisibility(View.VISIBLE);
                if (AppConfiguration.getInstance().isUseProgramCardBlackPin()) {
                    holder.downloadState.setImageResource(R.drawable.ic_check_black_24dp);
                    holder.downloadState.setColorFilter(ContextCompat.getColor(holder.downloadState.getContext(), R.color.download_switch_active));
                } else {
                    holder.downloadState.setImageResource(R.drawable.ic_check_white_24dp);
                    holder.downloadState.setColorFilter(ContextCompat.getColor(holder.downloadState.getContext(), R.color.colorAccent));
                }
                break;
        }

        // Text precedence is tile, then no clips, then new clips, then unseen clips, then all
        // seen; e.g. 5 clips with 2 new and 3 unseen show the new text followed by 2 in the
        // highlight colour, since new wins over unseen.
        if (slot.isTile()) {
            if (AppConfiguration.getInstance().isShowCommercialTextInTile()) {
                holder.text.setText(R.string.program_card_info_text_tile);
            } else {
                holder.text.setText("");
            }
            // Tracking needs the playlist slot in Cache and an open gate; each rebind while the
            // gate is open reports the tile again.
            tv.privotia.android.playlist.data.Slot s = Cache.getSlot(slot.getId());
            if (s != null) {
                if(mIsTackTileImpression) {
                    LiveTracker.trackProgramTileImpression(s, true);
                }
            }
        } else if (slot.getClipsCount() == 0) {
            holder.text.setText("" + context.getString(R.string.program_card_info_text_empty));
        } else {
            if (slot.getNewClipsCount() != 0) {
                holder.text.setText(context.getString(R.string.program_card_info_text_new) + slot.getNewClipsCount());
                holder.text.setAllCaps(false);
                holder.text.setTextColor(context.getResources().getColor(R.color.colorProgramCardNewText));
            } else if (slot.getClipsUnseenCount() != 0) {
                holder.text.setText(context.getString(R.string.program_card_info_text_unseen) + slot.getClipsUnseenCount());
                holder.text.setAllCaps(false);
            } else {
                holder.text.setText("" + context.getString(R.string.program_card_info_text_seen));
            }
        }
    }

    /**
     * Bind parallax banner ad to view.
     */
    private void bindBannerAd() {

    }

    /**
     * Bind video ad to view.
     */
    private void bindVideoAd() {

    }

    /**
     * Builds program data model.
     */
    private void buildProgram() {
        // The cache update runs at once on the calling thread, while the rebuild is posted and
        // runs on a later main-looper pass even when called from the main thread.
        RemoteDataProgram.getInstance().updateCacheWithRemoteValues();

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<tv.privotia.android.playlist.data.Slot> slotList = PlaybackManager.getPlaylistSlots();
                // History is trimmed without single notifications because notifyDataSetChanged
                // follows and covers every removal.
                mProgramDataModel.replaceProgram(slotList);

                trimHistory(false);

                notifyDataSetChanged();
            }
        });
    }

    /**
     * Can the user delete the slot.
     *
     * @param position in list.
     * @return true if deletable.
     */
    public boolean canDelete(int position) {
        // -1 is RecyclerView's NO_POSITION value; headers and ads can never be deleted.
        if (position == -1) {
            return false;
        }

        ProgramListElement slot = mProgramDataModel.getSlot(position);

        return slot != null && !slot.isHeader() && !slot.isAd();
    }

    /**
     * Can the user move the slot.
     *
     * @param position in list.
     * @return true if movable
     */
    public boolean canMove(int position) {
        if (position == -1) {
            return false;
        }

        ProgramListElement slot = mProgramDataModel.getSlot(position);

        // Besides the delete rules, an element with sync mode 0 cannot be dragged, even though it
        // can be deleted.
        return slot != null && !slot.isHeader() && !slot.isAd() && slot.getSyncMode() != 0;
    }

    /**
     * Clean up actions
     */
    public void clear() {
        // Pending undo is dismissed first, while the adapter is still registered with its sources;
        // the helper listener is not removed here but in onDetachedFromRecyclerView.
        UndoManager.getInstance().dismissUndo();
        Catalog.getInstance().removeCallback(this);
        RemoteDataProgram.getInstance().removeOnProgramChangedListener(this);
        DownloadController.getDownloadController().removeCallback(this);

        this.listener = null;
    }

    /**
     * @see {@link android.support.v7.widget.RecyclerView.Adapter#getItemCount()}
     */
    @Override
    public synchronized int getItemCount() {
        // Synchronized together with getItemViewType, hideAd and showAd on the adapter's monitor.
        if (mProgramDataModel == null) {
            return 0;
        }

        return mProgramDataModel.getItemCount();
    }

    @Override
    public synchronized int getItemViewType(int position) {
        // Null counts as a header, and the tile check comes before the ad check, so an element
        // that is both is reported as TILE_TYPE.
        ProgramListElement slot = mProgramDataModel.getSlot(position);

        if (slot == null || slot.isHeader()) {
            return HEADER_TYPE;
        } else if (slot.isTile()) {
            return TILE_TYPE;
        } else if (slot.isAd()) {
            return BANNER_TYPE;
        } else {
            return SLOT_TYPE;
        }
    }

    /**
     * Return id of the slot on the current position.
     *
     * @param position of slot
     * @return slot id
     */
    public String getSlotId(int position) {
        ProgramListElement slot = mProgramDataModel.getSlot(position);

        // Returns an empty string rather than null, for both a missing element and a missing id.
        if (slot == null || slot.getId() == null) {
            return "";
        }

        return slot.getId();
    }

    /**
     * Get name of slot.
     *
     * @param position in program list where you want the name from.
     * @return name of slot.
     */
    public String getSlotName(int position) {
        ProgramListElement slot = mProgramDataModel.getSlot(position);

        if (slot == null) {
            return "";
        }

        return slot.getName();
    }

    /**
     * Hide the ad placeholder.
     */
    public synchronized void hideAd() {
        // Called from elsewhere, the whole call is posted, so the ad is removed on the main thread
        // together with the notification.
        if(Looper.myLooper() != Looper.getMainLooper()) {
            // Off the main thread the call re-enters hideAd on the main looper and returns at
            // once, so deleteAd and the notification run where RecyclerView expects them.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    hideAd();
                }
            });
            return;
        }

        if(mProgramDataModel == null) {
            return;
        }

        int position = mProgramDataModel.deleteAd();
        // -1 means no ad was present, so nothing is notified.
        if(position == -1) {
            return;
        }

        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The helper listener is held only while attached and removed again on detach.
        HotsplotsHelper.getInstance().addListener(this);
    }

    @Override
    public void onCatalogNotLoaded() {
    }

    @Override
    public void onCatalogParsed(Catalog catalog) {
        // Once the model exists this only rebinds, with impression tracking closed until the
        // delayed runnable reopens it.
        if(mProgramDataModel != null) {
            mIsTackTileImpression = false;
            notifyDataSetChanged();
            updateTackTileImpressionUpdater();
        }else{
            buildProgram();
        }
    }

    @Override
    public void onBookmark(Clip clip) {

    }

    @Override
    public void onBytesTransfered(Entry entry, long complete, long size, long elapsed) {

    }

    @Override
    public void onConnectionPrepared() {

    }

    @Override
    public void onDownloadFileNoSpace(Entry entry) {

    }

    @Override
    public void onDownloadFinished(final Entry entry) {
        if(mProgramDataModel == null) {
            return;
        }

        // Posted so the model and the notification change on the main thread; a negative index
        // means no listed element was affected.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    int changedIndex = mProgramDataModel.onEntryChanged(entry);

                    if (changedIndex >= 0) {
                        notifyItemChanged(changedIndex);
                    }
                }catch(IllegalStateException e) {
                    // ignored
                }
            }
        });
    }

    @Override
    public void onDownloadPrepareStart() {

    }

    @Override
    public void onDownloadStart() {

    }

    @Override
    public void onDownloadStop() {

    }

    @Override
    public void onEntryAdded(String id, int entriesCount) {

    }

    @Override
    public void onEntryPlay(String entryId) {

    }

    @Override
    public void onEntrySelect(String id) {

    }

    @Override
    public void onEntryState(String entryId) {

    }

    @Override
    public void onEntriesDeleted() {

    }

    @Override
    public void onHotsplotsFailure() {

    }

    @Override
    public void onHotsplotsResponse() {
        // A helper response rebuilds the whole program, with impression tracking closed until the
        // delay ends.
        mIsTackTileImpression = false;
        buildProgram();
        updateTackTileImpressionUpdater();
    }

    /**
     * Informs that user moved one slot in the program list.
     * Updates data model.
     *
     * @param from moved from this position.
     * @param to   to this position.
     */
    public void onMoved(int from, int to) {
        // Only the local model is reordered here; the indexes passed on are the same ones the
        // model used.
        mProgramDataModel.move(from, to);
        notifyItemMoved(from, to);
    }

    /**
     * Informs the adapter about deleted slot.
     * Notifies listener on ItemRemoved(). When undo, listener <br>
     * needs to be informed about ItemInserted()
     *
     * @param pos of deleted slot.
     */
    public void onDelete(int pos) {
        UndoSet set = new UndoSet();
        set.pos = pos;
        // delete returns the removed element or null; only a real removal registers an undo and
        // notifies, and the remote removal waits for onDismissUndo.
        set.slot = mProgramDataModel.delete(pos);

        if (set.slot != null) {
            mUndoManager.registerUndoSet(set, this);
            notifyItemRemoved(pos);
        }
    }

    /**
     * Callback for RemoteDataProgram.<br>
     * Called when remote database has changed. <br>
     *
     * @param addedIds   added slots.
     * @param deletedIds deleted slots.
     * @param updatedIds updated slots.
     */
    @Override
    public void onProgramChanged(final List<String> addedIds, final List<String> deletedIds, final List<String> updatedIds) {
        if(mProgramDataModel == null)
            return;

        // The lists are copied so the delayed run sees the values from this call and can edit
        // updated freely.
        final List<String> added = new ArrayList<>(addedIds);
        final List<String> deleted = new ArrayList<>(deletedIds);
        final List<String> updated = new ArrayList<>(updatedIds);

        // Runs 500 ms later on the main looper and checks the model again, since it may be gone by
        // then.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mProgramDataModel == null)
                    return;

                for (String id : added) {
                    tv.privotia.android.playlist.data.Slot slot = Cache.getSlot(id);

                    // A negative position means nothing was inserted, so the id is treated as an
                    // update instead; a successful insert is taken out of updated so it is not
                    // notified twice.
                    int position = mProgramDataModel.addSlot(slot);

                    if (position >= 0) {
                        notifyItemInserted(position);
                        updated.remove(id);
                    } else {
                        if (!updated.contains(id)) {
                            updated.add(id);
                        }
                    }
                }

                for (String id : deleted) {
                    tv.privotia.android.playlist.data.Slot slot = Cache.getSlot(id);
                    int position = mProgramDataModel.getPosition(slot);

                    // Removal goes through the fragment, whose second argument is false when the
                    // cached slot's state is 2; the id leaves updated whether or not a position
                    // was found.
                    ProgramFragment fragment = mFragment.get();

                    if (position >= 0 && fragment != null && slot != null) {
                        boolean isActiveSlot = false;

                        if (slot.getSlotState() == 2) {
                            isActiveSlot = true;
                        }

                        fragment.deleteSlot(position, !isActiveSlot);
                    }

                    updated.remove(id);
                }

                for (String id : updated) {
                    tv.privotia.android.playlist.data.Slot slot = Cache.getSlot(id);
                    int position = mProgramDataModel.getPosition(slot);

                    if (position >= 0 && slot != null) {
                        ProgramListElement oldSlot = mProgramDataModel.getSlot(position);

                        // When the sync mode grows from zero or below, e.g. 0 to 1, the element
                        // moves to the cached slot's position and is marked changed there,
                        // skipping the in-place update.
                        if (slot.getSyncMode() > oldSlot.getSyncMode()) {
                            if (oldSlot.getSyncMode() <= 0) {
                                int newPosition = slot.getPos();
                                mProgramDataModel.move(position, newPosition);
                                notifyItemMoved(position, newPosition);
                                notifyItemChanged(newPosition);
                                continue;
                            }
                        }

                        ProgramListElement newSlot = mProgramDataModel.getSlot(position);

                        if (newSlot != null) {
                            // Otherwise the element refreshes itself in place and its row is
                            // rebound.
                            newSlot.update();
                        }

                        notifyItemChanged(position);
                    }
                }

                // Runs with notifications because no full data change follows here.
                trimHistory(true);
            }
        }, 500);
    }

    /**
     * Remove entries in history, show last slots.
     */
    private void trimHistory(boolean forceUpdate) {
        // Surplus is history count minus the configured maximum; e.g. 12 history items with a
        // maximum of 10 gives two passes, each taking the current last position.
        int maxItems = RemoteConfig.getInstance().getProgramMaxHistoryItemCount();

        // The surplus is read once, before the first pass deletes an element.
        // Elements are always taken from the end of the list.
        for (int i = mProgramDataModel.getHistoryItemCount() - maxItems; i > 0; i--) {
            int toBeDeletedPosition = mProgramDataModel.getItemCount() - 1;
            ProgramListElement element = mProgramDataModel.getSlot(toBeDeletedPosition);
            // A header at the end uses up one pass without deleting anything.
            if (element == null || element.isHeader()) {
                continue;
            }

            if (mProgramDataModel.delete(toBeDeletedPosition) != null) {
                if(forceUpdate) {
                    notifyItemRemoved(toBeDeletedPosition);
                }
            }

            // The remote removal is requested for each non-header element reached, whether or not
            // the local delete returned it.
            RemoteDataProgram.getInstance().removeSlot(element.getId(), true);
        }
    }

    /**
     * Undo callback. <br>
     * Inserts program to data model and updates gui.
     *
     * @param set set of UndoSet, containing pos & slot.
     */
    public void onUndo(UndoSet set) {
        // Reinserts at the recorded position, which matches only if the list has not changed since
        // the delete.
        if (set != null) {
            ProgramFragment fragment = mFragment.get();
            if (fragment != null) {
                fragment.closeToast();
            }

            mProgramDataModel.add(set.slot, set.pos);
            notifyItemInserted(set.pos);
        }
    }

    /**
     * Dismiss callback. <br>
     * If undo button not pressed, delete program from DB.
     *
     * @param set set of UndoSet, containing pos & slot.
     */
    public void onDismissUndo(UndoSet set) {
        if (set != null) {
            ProgramFragment fragment = mFragment.get();
            if (fragment != null) {
                fragment.closeToast();
            }

            // The remote removal of a deleted slot happens only here, once undo is no longer
            // possible.
            RemoteDataProgram.getInstance().removeSlot(set.slot.getId(), true);
        }
    }

    /**
     * Informs adapter that all tiles will be refreshed.
     */
    public void refreschTiles() {
        if (mProgramDataModel != null) {
            // Each rebind goes through bindSlot, so tiles are tracked again while the impression
            // gate is open.
            List<Integer> positions = mProgramDataModel.getTilePositions();

            for (Integer pos : positions) {
                notifyItemChanged(pos);
            }
        }
    }

    /**
     * Set click listener of adapte.
     *
     * @param listener MyClickListener interface.
     */
    public void setClickListener(AbstractImageObjectHolder.MyClickListener listener) {
        // Wraps the listener weakly, so the caller must keep its own reference.
        this.listener = new WeakReference<>(listener);
    }

    /**
     * Shortcut to show ad in the program view.
     */
    public synchronized void showAd() {
        if(mProgramDataModel == null) {
            return;
        }

        // Orientation decides where addAd places the ad; without a fragment or activity it counts
        // as not portrait.
        Fragment fragment = mFragment.get();
        boolean isPortrait = false;

        if (fragment != null) {
            Activity activity = fragment.getActivity();
            if (activity != null && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                isPortrait = true;
            }
        }

        // An existing ad is deleted before the new one is added; unlike hideAd this method does
        // not switch to the main thread itself.
        if (mProgramDataModel.hasAd()) {
            mProgramDataModel.deleteAd();
            notifyDataSetChanged();
        }

        int adPosition = mProgramDataModel.addAd(isPortrait);
        // -1 from addAd means no ad was added, so nothing is notified.
        if(adPosition != -1) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Pairs with onAttachedToRecyclerView so the helper only calls back while a RecyclerView
        // shows this adapter.
        HotsplotsHelper.getInstance().removeListener(this);
    }

    @Override
    public void onPlaylistParsingFinished(boolean success) {

    }

    @Override
    public void onPlaylistParsingStarted() {

    }

    @Override
    public void onPrepared() {
        Catalog catalog = Catalog.getInstance();

        // Rebuilds only when the catalog is ready, closing impression tracking as the other
        // rebuild paths do.
        if (catalog != null && catalog.isCatalogReady()) {
            mIsTackTileImpression = false;
            buildProgram();
            updateTackTileImpressionUpdater();
        }
    }

    @Override
    public void onProgramChanged() {
        // A program change rebuilds everything with impression tracking closed until the delay
        // ends.
        mIsTackTileImpression = false;
        buildProgram();
        updateTackTileImpressionUpdater();
    }

    /**
     * Will be called on every slot change and update trackTileImpression Handler.
     */
    private void updateTackTileImpressionUpdater() {
        // Removing before posting restarts the 1000 ms window, so a burst of rebuilds keeps the
        // gate closed until one second after the last one.
        mTackTileImpressionHandler.removeCallbacks(mTackTileImpressionUpdater);
        mTackTileImpressionHandler.postDelayed(mTackTileImpressionUpdater, MILLISECONDS_TILLMADE_TILEIMPRESSION);
    }

    @Override
    public AbstractImageObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The click listener is read at creation time from the weak reference.
        if (viewType == SLOT_TYPE || viewType == TILE_TYPE) {
            View itemView = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.card_program_slot, parent, false);

            ProgramOneSlotObjectHolder oneSlot = new ProgramOneSlotObjectHolder(itemView);
            oneSlot.setMyClickListener(listener.get());

            return oneSlot;
        } else if (viewType == HEADER_TYPE) {
            View itemView = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.card_program_header, parent, false);

            return new ProgramHeaderObjectHolder(itemView);
        } else if(viewType == BANNER_TYPE) {
            // The banner layout goes to setParallaxView with the fragment, but only while the
            // fragment is still reachable.
            ViewGroup layout = (ViewGroup)LayoutInflater.
                    from(parent.getContext())
                            .inflate(R.layout.parallax_banner_ad, parent, false);

            Fragment fragment = mFragment.get();

            if (fragment != null) {
                AppConfiguration.getInstance().setParallaxView(layout, fragment);
            }

            return new BannerAdObjectHolder(layout);
        } else if(viewType == VIDEO_AD_TYPE) {
            View itemView = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.card_video_ad, parent, false);

            return new VideoAdObjectHolder(itemView);
        } else {
            // Any other view type falls back to the header layout and holder.
            View itemView = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.card_program_header, parent, false);

            return new ProgramHeaderObjectHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(AbstractImageObjectHolder holder, int position) {
        // Dispatch goes by holder class rather than view type, so slots and tiles both reach
        // bindSlot.
        if (holder instanceof ProgramOneSlotObjectHolder) {
            bindSlot((ProgramOneSlotObjectHolder)holder, position);
        } else if (holder instanceof ProgramHeaderObjectHolder) {
            bindHeader((ProgramHeaderObjectHolder)holder, position);
        } else if(holder instanceof VideoAdObjectHolder) {
            bindVideoAd();
        } else if(holder instanceof BannerAdObjectHolder) {
            bindBannerAd();
        }
    }
}
