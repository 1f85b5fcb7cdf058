/*
 * Feeds a channel's slots from the Catalog singleton into a RecyclerView as lines of one, two or
 * three image cards, plus an optional banner ad row. The constructor registers as a catalog
 * callback; if the catalog is already ready, it unregisters at once and starts a DataLoader, and
 * otherwise onCatalogParsed does the same later. DataLoader reads the slots off the main thread,
 * then swaps in a new TopDataModel built from them and refreshes the whole list. The model's line
 * type picks both the view type and the bind method that fills the holder, while showAd and hideAd
 * edit the model and report single-row changes. clear() must be called when the owning view goes
 * away.
 */
package tv.privotia.android.gui.catalog.top;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import tv.privotia.android.R;
import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.catalog.Catalog;
import tv.privotia.android.api.catalog.CatalogCallback;
import tv.privotia.android.core.data.catalog.Slot;
import tv.privotia.android.gui.catalog.slots.SlotsDataModel;
import tv.privotia.android.gui.holder.AbstractImageObjectHolder;
import tv.privotia.android.gui.holder.OneImageObjectHolder;
import tv.privotia.android.gui.holder.ThreeImageObjectHolder;
import tv.privotia.android.gui.holder.TwoImageObjectHolder;
import tv.privotia.android.gui.program.ProgramActivity;
import tv.privotia.android.gui.util.BannerAdObjectHolder;
import tv.privotia.android.gui.util.PicassoHelper;

public class TopAdapter extends RecyclerView.Adapter<AbstractImageObjectHolder> implements CatalogCallback {

    public final static String TAG = "TopAdapter";

    /**
     * Read from the cat_min_slots_in_line resource and passed to every model built here.
     */
    public final int mSlotsInLine;
    public final String mChannelId;
    /**
     * Null until DataLoader's background step sets it; the bind methods read it, and the loaded
     * model is only put in place after that step has run.
     */
    public Catalog mCatalog;
    public TopDataModel mModel;
    public AbstractImageObjectHolder.MyClickListener mListener;
    /**
     * Held weakly so the adapter does not keep the fragment alive; used only to set up the
     * parallax banner view.
     */
    public final WeakReference<Fragment> mFragment;

    public TopAdapter(final Context context, final String channelId, final Fragment fragment) {
        this.mFragment = new WeakReference<>(fragment);
        this.mChannelId = channelId;
        mSlotsInLine = context.getResources().getInteger(R.integer.cat_min_slots_in_line);
        // An empty model from the start lets getItemCount and getItemViewType answer before the
        // slots are loaded.
        mModel = new TopDataModel(new ArrayList<Slot>(), mSlotsInLine);
        final Catalog catalog = Catalog.getInstance();
        catalog.addCallback(this);
        // If the catalog is already ready, the callback is removed again and slots load right
        // away; otherwise onCatalogParsed starts the load.
        if (catalog.isCatalogReady()) {
            catalog.removeCallback(this);
            new DataLoader(this).execute(catalog);
        }
    }

    /**
     * Static and holding the adapter weakly, so a pending task does not keep a discarded adapter
     * alive.
     */
    public static class DataLoader extends AsyncTask<Catalog, Integer, List<Slot>> {
        public final WeakReference<TopAdapter> mTopAdapterWeakReference;
        public DataLoader(final TopAdapter context) {
            this.mTopAdapterWeakReference = new WeakReference<>(context);
        }


        @Override
        public List<Slot> doInBackground(final Catalog... params) {
            final TopAdapter adapter = mTopAdapterWeakReference.get();
            if (adapter == null) {
                // The adapter is already gone; onPostExecute will find it null too and do nothing.
                return new ArrayList<>();
            }
            // mCatalog is set here on the background thread, before the result reaches the main
            // thread.
            adapter.mCatalog = params[0];
            return adapter.loadSlots(adapter.mCatalog);
        }

        @Override
        public void onPostExecute(final List<Slot> slots) {
            final TopAdapter adapter = mTopAdapterWeakReference.get();
            if (adapter == null) {
                return;
            }
            // The whole model is replaced on the main thread; notifyDataSetChanged is used because
            // line count and line types may all differ.
            adapter.mModel = new TopDataModel(slots, adapter.mSlotsInLine);
            adapter.notifyDataSetChanged();
        }


    }

    /**
     * The channel's slots; the explore tab and the provider screen load others.
     */
    public List<Slot> loadSlots(final Catalog catalog) {
        return catalog.getSlots(mChannelId);
    }

    public void setClickListener(final AbstractImageObjectHolder.MyClickListener listener) {
        mListener = listener;
    }

    @Override
    public AbstractImageObjectHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // View types are ordinals of ProgramActivity.CardType, as returned by getItemViewType;
        // each card holder gets the current click listener.
        if (viewType == ProgramActivity.CardType.Slot.ordinal()) {
            final View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_slot, parent, false);
            final AbstractImageObjectHolder vh = new OneImageObjectHolder(v);
            vh.setMyClickListener(mListener);
            return vh;
        } else if (viewType == ProgramActivity.CardType.TwoSlot.ordinal()) {
            final View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_two_slot, parent, false);
            final AbstractImageObjectHolder vh = new TwoImageObjectHolder(v);
            vh.setMyClickListener(mListener);
            return vh;
        } else if (viewType == ProgramActivity.CardType.ThreeSlot.ordinal()) {
            final View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_three_slot, parent, false);
            final AbstractImageObjectHolder vh = new ThreeImageObjectHolder(v);
            vh.setMyClickListener(mListener);
            return vh;
        } else if (viewType == ProgramActivity.CardType.BannerAd.ordinal()) {
            ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.parallax_banner_ad, parent, false);
            final Fragment fragment = mFragment.get();
            if (fragment != null) {
                // Parallax setup is skipped once the fragment has been collected; the banner
                // holder still gets returned.
                AppConfiguration.getInstance().setParallaxView(v, fragment);
            }
            return new BannerAdObjectHolder(v);
        } else {
            // Any other view type falls back to a one-card holder with no click listener.
            final View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_slot, parent, false);
            return new OneImageObjectHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(final AbstractImageObjectHolder holder, final int position) {
        // Banner holders match none of these and are left unbound.
        if (holder instanceof OneImageObjectHolder) {
            bindSlot((OneImageObjectHolder) holder, position);
        } else if (holder instanceof TwoImageObjectHolder) {
            bindTwoSlot((TwoImageObjectHolder) holder, position);
        } else if (holder instanceof ThreeImageObjectHolder) {
            bindThreeSlot((ThreeImageObjectHolder) holder, position);
        }
    }

    private void bindSlot(final OneImageObjectHolder holder, final int position) {
        SlotsDataModel.Line line = mModel.getLine(position);
        // A missing slot clears the image and makes the card INVISIBLE, which keeps its space, so
        // a recycled holder never shows the previous line's preview; the second argument to
        // loadSlotPreviewInto is this holder's card count (1 here, 2 and 3 in the other bind
        // methods).
        if (line.slot1 != null) {
            holder.slotCard1.setVisibility(View.VISIBLE);
            PicassoHelper.loadSlotPreviewInto(
                    holder.slotImage1, 1,
                    mCatalog.getPreviewUrl(line.slot1),
                    line.slot1.getId(),
                    line.slot1.getPlaceholderColorCode());
        } else {
            holder.slotImage1.setImageBitmap(null);
            holder.slotCard1.setVisibility(View.INVISIBLE);
        }
    }

    private void bindThreeSlot(final ThreeImageObjectHolder holder, final int position) {
        SlotsDataModel.Line line = mModel.getLine(position);
        if (line.slot1 != null) {
            holder.slotCard1.setVisibility(View.VISIBLE);
            PicassoHelper.loadSlotPreviewInto(holder.slotImage1, 3,
                    mCatalog.getPreviewUrl(line.slot1), line.slot1.getId(),
                    line.slot1.getPlaceholderColorCode());
        } else {
            holder.slotImage1.setImageBitmap(null);
            holder.slotCard1.setVisibility(View.INVISIBLE);
        }
        if (line.slot2 != null) {
            holder.slotCard2.setVisibility(View.VISIBLE);
            PicassoHelper.loadSlotPreviewInto(holder.slotImage2, 3,
                    mCatalog.getPreviewUrl(line.slot2), line.slot2.getId(),
                    line.slot2.getPlaceholderColorCode());
        } else {
            holder.slotImage2.setImageBitmap(null);
            holder.slotCard2.setVisibility(View.INVISIBLE);
        }
        if (line.slot3 != null) {
            holder.slotCard3.setVisibility(View.VISIBLE);
            PicassoHelper.loadSlotPreviewInto(holder.slotImage3, 3,
                    mCatalog.getPreviewUrl(line.slot3), line.slot3.getId(),
                    line.slot3.getPlaceholderColorCode());
        } else {
            holder.slotImage3.setImageBitmap(null);
            holder.slotCard3.setVisibility(View.INVISIBLE);
        }
    }

    private void bindTwoSlot(final TwoImageObjectHolder holder, final int position) {
        SlotsDataModel.Line line = mModel.getLine(position);
        if (line.slot1 != null) {
            holder.slotCard1.setVisibility(View.VISIBLE);
            PicassoHelper.loadSlotPreviewInto(
                    holder.slotImage1, 2,
                    mCatalog.getPreviewUrl(line.slot1), line.slot1.getId(),
                    line.slot1.getPlaceholderColorCode());
        } else {
            holder.slotImage1.setImageBitmap(null);
            holder.slotCard1.setVisibility(View.INVISIBLE);
        }
        if (line.slot2 != null) {
            holder.slotCard2.setVisibility(View.VISIBLE);
            PicassoHelper.loadSlotPreviewInto(
                    holder.slotImage2, 2,
                    mCatalog.getPreviewUrl(line.slot2), line.slot2.getId(),
                    line.slot2.getPlaceholderColorCode());
        } else {
            holder.slotImage2.setImageBitmap(null);
            holder.slotCard2.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemViewType(final int position) {
        // Must give the same CardType ordinals that onCreateViewHolder tests for, or rows fall
        // back to the default one-card holder.
        return mModel.getType(position).ordinal();
    }

    /**
     * The model change and the removal notice are both posted to the main looper together. A
     * result of -1 means there was no ad row, so nothing is notified.
     */
    public void hideAd() {
        if (mModel != null) {
            android.os.Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The adapter may have been cleared between posting and running, so the model
                    // is checked again here.
                    if (mModel == null) {
                        return;
                    }
                    final int pos = mModel.removeAd();
                    if (pos != -1) {
                        notifyItemRemoved(pos);
                    }
                }
            });
        }
    }

    public void showAd() {
        if (mModel != null) {
            // Unlike hideAd, this runs at once on the caller's thread; a result of -1 means no row
            // was added, so nothing is notified.
            final int pos = mModel.addAd();
            if (pos != -1) {
                notifyItemInserted(pos);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Zero after clear(), so a detached list shows no rows.
        return mModel != null ? mModel.getLineCount() : 0;
    }

    public void clear() {
        // Nulling the model makes the adapter report no rows and makes showAd and hideAd do
        // nothing.
        Catalog.getInstance().removeCallback(this);
        mListener = null;
        mCatalog = null;
        mModel = null;
    }

    /**
     * slotNumber counts cards from 1 within the line. For example, pos 4 and slotNumber 2 on a
     * line holding only slot1 returns null, and so does any number other than 1 to 3.
     */
    public String getSlotId(int pos, int slotNumber) {
        switch (slotNumber) {
            case 1:
                return mModel.getLine(pos).slot1.getId();
            case 2:
                if (mModel.getLine(pos).slot2 != null) {
                    return mModel.getLine(pos).slot2.getId();
                }
                break;
            case 3:
                if (mModel.getLine(pos).slot3 != null) {
                    return mModel.getLine(pos).slot3.getId();
                }
                break;
        }
        return null;
    }

    @Override
    public void onCatalogNotLoaded() {
        //nothing to do here
    }

    @Override
    public void onCatalogParsed(Catalog catalog) {
        // Removing the callback before loading means later parse notices do not start another load
        // for this adapter.
        catalog.removeCallback(this);
        new DataLoader(this).execute(catalog);
    }
}
