/*
 * Supplies the rows of the new-slots catalog grid. The constructor registers with the Catalog
 * singleton, and once the catalog is ready, either at once or later through onCatalogParsed, a
 * DataLoader fetches the new slots off the main thread. Back on the main thread, the loader
 * replaces mModel with a NewSlotsDataModel that groups the slots into lines, then refreshes the
 * list. Each line's card type ordinal is its view type: it selects a one-, two- or three-slot
 * holder or a banner-ad holder. Binding loads the preview of each slot that is present and hides
 * empty cards. showAd and hideAd add or remove the ad line, and clear unregisters the adapter and
 * empties it.
 */
package tv.privotia.android.gui.catalog.newslots;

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

/**
 *  this class responsible for providing images
 *  for cards of the new slots catalog
 *  use MyClickListener to handle clicks on the card
 */
public class NewSlotsAdapter extends RecyclerView.Adapter<AbstractImageObjectHolder> implements CatalogCallback {
    public static final String TAG = NewSlotsAdapter.class.getSimpleName();
    /**
     * Held weakly so the adapter does not keep the fragment alive; it is used only when a
     * banner-ad holder is created.
     */
    public final WeakReference<Fragment> mFragment;
    /**
     * Slot count read from resources and passed to both models the adapter builds.
     */
    public final int mSlotsInLine;
    /**
     * Replaced as a whole by DataLoader, and set to null by clear; getItemCount reports 0 while it
     * is null.
     */
    public NewSlotsDataModel mModel;
    public AbstractImageObjectHolder.MyClickListener mListener;
    /**
     * Assigned by DataLoader on its background thread; the bind methods use it to build preview
     * URLs.
     */
    public Catalog mCatalog;

    public NewSlotsAdapter(Context context, Fragment fragment) {
        mFragment = new WeakReference<>(fragment);
        mSlotsInLine = context.getResources().getInteger(R.integer.cat_min_slots_in_line);
        // An empty starting model keeps the list blank until loading finishes.
        mModel = new NewSlotsDataModel(new ArrayList<Slot>(), mSlotsInLine);

        Catalog catalog = Catalog.getInstance();
        catalog.addCallback(this);

        // When the catalog is already ready, the callback just added is removed and loading starts
        // now; otherwise onCatalogParsed starts it later.
        if (catalog.isCatalogReady()) {
            catalog.removeCallback(this);
            new DataLoader(this).execute(catalog);
        }
    }

    /**
     * this class responsible for loading new slots in background
     */
    public static class DataLoader extends AsyncTask<Catalog, Integer, List<Slot>> {
        public final WeakReference<NewSlotsAdapter> mNewSlotsAdapterWeakReference;

        public DataLoader(NewSlotsAdapter adapter) {
            mNewSlotsAdapterWeakReference = new WeakReference<>(adapter);
        }

        @Override
        public List<Slot> doInBackground(Catalog... params) {
            NewSlotsAdapter adapter = mNewSlotsAdapterWeakReference.get();

            if (adapter == null) {
                return new ArrayList<>();
            }

            adapter.mCatalog = params[0];
            return adapter.mCatalog.getNewSlots();
        }

        @Override
        public void onPostExecute(List<Slot> result) {
            NewSlotsAdapter adapter = mNewSlotsAdapterWeakReference.get();

            if (adapter == null) {
                return;
            }

            adapter.mModel = new NewSlotsDataModel(result, adapter.mSlotsInLine);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The second argument to loadSlotPreviewInto is the card count of the holder type: 1 here, 2
     * and 3 in the sibling methods.
     */
    private void bindSlot(final OneImageObjectHolder holder, int position) {
        final SlotsDataModel.Line line = mModel.getLine(position);

        if (line.slot1 != null) {
            holder.slotCard1.setVisibility(View.VISIBLE);
            PicassoHelper.loadSlotPreviewInto(holder.slotImage1, 1, mCatalog.getPreviewUrl(line.slot1),
                    line.slot1.getId(), line.slot1.getPlaceholderColorCode());
        } else {
            // Holders are recycled, so the bitmap is cleared; otherwise a reused empty card could
            // keep showing a previous slot's image behind INVISIBLE.
            holder.slotImage1.setImageBitmap(null);
            holder.slotCard1.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each of the two cards is bound on its own, so a line whose second slot is null shows one
     * card and a blank space.
     */
    private void bindTwoSlot(final TwoImageObjectHolder holder, int position) {
        final SlotsDataModel.Line line = mModel.getLine(position);

        if (line.slot1 != null) {
            holder.slotCard1.setVisibility(View.VISIBLE);
            PicassoHelper.loadSlotPreviewInto(holder.slotImage1, 2, mCatalog.getPreviewUrl(line.slot1),
                    line.slot1.getId(), line.slot1.getPlaceholderColorCode());
        } else {
            holder.slotImage1.setImageBitmap(null);
            holder.slotCard1.setVisibility(View.INVISIBLE);
        }

        if (line.slot2 != null) {
            holder.slotCard2.setVisibility(View.VISIBLE);
            PicassoHelper.loadSlotPreviewInto(holder.slotImage2, 2, mCatalog.getPreviewUrl(line.slot2),
                    line.slot2.getId(), line.slot2.getPlaceholderColorCode());
        } else {
            holder.slotImage2.setImageBitmap(null);
            holder.slotCard2.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same pattern for three cards; trailing null slots in a short final line become invisible
     * cards.
     */
    private void bindThreeSlot(final ThreeImageObjectHolder holder, int position) {
        final SlotsDataModel.Line line = mModel.getLine(position);

        if (line.slot1 != null) {
            holder.slotCard1.setVisibility(View.VISIBLE);
            PicassoHelper.loadSlotPreviewInto(holder.slotImage1,3, mCatalog.getPreviewUrl(line.slot1),
                    line.slot1.getId(), line.slot1.getPlaceholderColorCode());
        } else {
            holder.slotImage1.setImageBitmap(null);
            holder.slotCard1.setVisibility(View.INVISIBLE);
        }

        if (line.slot2 != null) {
            holder.slotCard2.setVisibility(View.VISIBLE);
            PicassoHelper.loadSlotPreviewInto(holder.slotImage2,3, mCatalog.getPreviewUrl(line.slot2),
                    line.slot2.getId(), line.slot2.getPlaceholderColorCode());
        } else {
            holder.slotImage2.setImageBitmap(null);
            holder.slotCard2.setVisibility(View.INVISIBLE);
        }

        if (line.slot3 != null) {
            holder.slotCard3.setVisibility(View.VISIBLE);
            PicassoHelper.loadSlotPreviewInto(holder.slotImage3,3, mCatalog.getPreviewUrl(line.slot3),
                    line.slot3.getId(), line.slot3.getPlaceholderColorCode());
        } else {
            holder.slotImage3.setImageBitmap(null);
            holder.slotCard3.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * After clear the item count is 0, catalog notifications no longer reach this adapter, and
     * clicks have no listener.
     */
    public void clear() {
        Catalog.getInstance().removeCallback(this);
        mListener = null;
        mModel = null;
        mCatalog = null;
    }

    @Override
    public synchronized int getItemCount() {
        // A null model, as after clear, is reported as an empty list.
        if (mModel != null) {
            return mModel.getLineCount();
        }

        return 0;
    }

    @Override
    public synchronized int getItemViewType(int position) {
        // Returns the line's card type ordinal, which onCreateViewHolder decodes back to a layout.
        return mModel.getType(position).ordinal();
    }

    /**
     * slotNum 1 to 3 picks the card in the line; empty second or third cards and any other slotNum
     * return null. For example, slotNum 2 on a line holding one slot returns null.
     */
    public String getSlotId(int position,int slotNum) {
        switch (slotNum) {
            case 1:
                return (mModel.getLine(position).slot1.getId());
            case 2:
                Slot slot2 = mModel.getLine(position).slot2;
                if (slot2 != null) {
                    return slot2.getId();
                }
                break;
            case 3:
                Slot slot3 = mModel.getLine(position).slot3;
                if (slot3 != null) {
                    return slot3.getId();
                }
                break;
        }

        return null;
    }

    // Removes the ad line and refreshes the list on the main thread
    public synchronized void hideAd() {
        // Off the main thread, the call is reposted to the main looper and returns at once,
        // because notifyDataSetChanged has to run on the main thread; the reposted call takes the
        // lock again when it runs.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    hideAd();
                }
            });
            return;
        }

        if (mModel != null) {
            // -1 means there was no ad line, so no refresh is needed.
            if (mModel.removeAd() != -1) {
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCatalogParsed(Catalog catalog) {
        // Unregistering first means a later parse does not start another load for this adapter.
        catalog.removeCallback(this);
        new DataLoader(this).execute(catalog);
    }

    @Override
    public void onCatalogNotLoaded() {

    }

    public void setClickListener(AbstractImageObjectHolder.MyClickListener listener) {
        this.mListener = listener;
    }

    // Replaces any existing ad line with a freshly inserted one
    public synchronized void showAd() {
        // Any existing ad line is removed and the list refreshed first, so the new line replaces
        // the old one; a -1 from addAd means nothing was inserted and there is nothing to notify.
        if (mModel != null) {
            if (mModel.hasAd()) {
                mModel.removeAd();
                notifyDataSetChanged();
            }

            int adPosition = mModel.addAd();

            if (adPosition != -1) {
                notifyItemInserted(adPosition);
            }
        }
    }

    @Override
    public void onBindViewHolder(AbstractImageObjectHolder holder, int position) {
        // Holders of any other type, such as the banner-ad holder, are left as created and not
        // bound here.
        if (holder instanceof OneImageObjectHolder) {
            bindSlot((OneImageObjectHolder) holder, position);
        } else if (holder instanceof TwoImageObjectHolder) {
            bindTwoSlot((TwoImageObjectHolder) holder, position);
        }else if (holder instanceof ThreeImageObjectHolder) {
            bindThreeSlot((ThreeImageObjectHolder) holder, position);
        }
    }

    // create a new view
    @Override
    public AbstractImageObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        if (viewType == ProgramActivity.CardType.Slot.ordinal()) {
            // Slot holders receive the listener present at creation time; a later setClickListener
            // call does not reach holders that already exist.
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_slot, parent, false);
            final AbstractImageObjectHolder holder = new OneImageObjectHolder(view);
            holder.setMyClickListener(mListener);
            return holder;
        } else if (viewType == ProgramActivity.CardType.TwoSlot.ordinal()) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_two_slot, parent, false);
            final AbstractImageObjectHolder holder = new TwoImageObjectHolder(view);
            holder.setMyClickListener(mListener);
            return holder;
        }else if (viewType == ProgramActivity.CardType.ThreeSlot.ordinal()) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_three_slot, parent, false);
            final AbstractImageObjectHolder holder = new ThreeImageObjectHolder(view);
            holder.setMyClickListener(mListener);
            return holder;
        }else if (viewType == ProgramActivity.CardType.BannerAd.ordinal()) {
            final ViewGroup parallaxView = (ViewGroup) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.parallax_banner_ad, parent, false);

            // If the fragment has been collected, the parallax view is not registered with
            // AppConfiguration but is still returned in a holder.
            Fragment fragment = mFragment.get();

            if (fragment != null) {
                AppConfiguration.getInstance().setParallaxView(parallaxView, fragment);
            }

            return new BannerAdObjectHolder(parallaxView);
        }

        // An unrecognised view type falls back to a single-slot card that has no click listener.
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_slot, parent, false);
        return new OneImageObjectHolder(view);
    }



}
