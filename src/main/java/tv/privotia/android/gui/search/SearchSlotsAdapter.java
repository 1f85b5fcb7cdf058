/*
 * Feeds search results from the shared catalog into a RecyclerView as lines of one, two or three
 * slot cards. When the catalog is ready, the constructor runs the query at once. Otherwise it
 * registers as a catalog callback, builds the model in onCatalogParsed and then refreshes the
 * list. Until a model exists the adapter reports zero items, so no view type or binding is
 * requested. The card type of each line picks the holder class in onCreateViewHolder, and
 * onBindViewHolder dispatches on that holder class to the matching bind method.
 */
package tv.privotia.android.gui.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import tv.privotia.android.R;
import tv.privotia.android.api.catalog.Catalog;
import tv.privotia.android.api.catalog.CatalogCallback;
import tv.privotia.android.core.data.catalog.Slot;
import tv.privotia.android.gui.catalog.slots.SlotsDataModel;
import tv.privotia.android.gui.holder.AbstractImageObjectHolder;
import tv.privotia.android.gui.holder.OneImageObjectHolder;
import tv.privotia.android.gui.holder.ThreeImageObjectHolder;
import tv.privotia.android.gui.holder.TwoImageObjectHolder;
import tv.privotia.android.gui.program.ProgramActivity;
import tv.privotia.android.gui.util.PicassoHelper;

public class SearchSlotsAdapter extends RecyclerView.Adapter<AbstractImageObjectHolder> implements CatalogCallback{

    public static final String TAG = SearchSlotsAdapter.class.getSimpleName();

    public Catalog mCatalog;
    /**
     * Stays null until the catalog has been searched; getItemCount treats null as an empty list.
     */
    public SearchSlotsDataModel mModel;

    /**
     * Handed to each holder as it is created, so setClickListener must be called before the
     * RecyclerView creates holders; holders made earlier keep the listener they got.
     */
    public AbstractImageObjectHolder.MyClickListener mListener;
    /**
     * Read from an integer resource and passed to the data model as the number of slots per line.
     */
    public int mSlotsInLine;
    public String mQuery;

    public SearchSlotsAdapter(Context context, String query) {

        mSlotsInLine = context.getResources().getInteger(R.integer.cat_min_slots_in_line);
        mQuery = query;

        mCatalog = Catalog.getInstance();
        List<Slot> slots;
        if(mCatalog.isCatalogReady()){
            slots = mCatalog.searchSlots(mQuery);
            mModel = new SearchSlotsDataModel(slots, mSlotsInLine);
        }

        else{
            // The catalog is not ready yet, so the model is built later in onCatalogParsed.
            mCatalog.addCallback(this);
        }

        // Checks readiness again after registering, so a catalog that became ready in between
        // still gets a model here.
        if(mModel == null && mCatalog.isCatalogReady()){
            slots = mCatalog.searchSlots(mQuery);
            mModel = new SearchSlotsDataModel(slots, mSlotsInLine);
        }

    }

    @Override
    public void onCatalogParsed(Catalog catalog) {
        mCatalog = catalog;
        final List<Slot> slots;
        slots = mCatalog.searchSlots(mQuery);
        mModel = new SearchSlotsDataModel(slots, mSlotsInLine);
        // Unregisters so the search runs only once per adapter; notifyDataSetChanged makes the
        // list re-read getItemCount, which returned 0 while mModel was null.
        mCatalog.removeCallback(this);
        notifyDataSetChanged();
    }

    /**
     * A catalog that fails to load leaves mModel null, so the list stays empty.
     */
    @Override
    public void onCatalogNotLoaded() {

    }

    @Override
    public AbstractImageObjectHolder onCreateViewHolder(ViewGroup parent,
                                                        int type) {
        // View types are CardType ordinals from getItemViewType; any type other than Slot and
        // TwoSlot gets the three-slot layout and holder.
        if (type == ProgramActivity.CardType.Slot.ordinal()) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_slot, parent, false);
            AbstractImageObjectHolder vh = new OneImageObjectHolder(itemView);
            vh.setMyClickListener(mListener);
            return vh;
        }
        else if (type == ProgramActivity.CardType.TwoSlot.ordinal()) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_two_slot, parent, false);
            AbstractImageObjectHolder vh = new TwoImageObjectHolder(itemView);
            vh.setMyClickListener(mListener);
            return vh;
        }
        else{
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_three_slot, parent, false);
            AbstractImageObjectHolder vh = new ThreeImageObjectHolder(itemView);
            vh.setMyClickListener(mListener);
            return vh;
        }
    }

    /**
     * Holders are recycled, so an empty slot must clear the old bitmap as well as hide its card;
     * INVISIBLE keeps the card's space in the layout.
     */
    private void bindSlot(OneImageObjectHolder holder, int position){
        final SlotsDataModel.Line line = mModel.getLine(position);
        if (line.slot1 != null) {
            holder.slotCard1.setVisibility(View.VISIBLE);
            // The second argument is 1 here, 2 in bindTwoSlot and 3 in bindThreeSlot, following
            // the holder type.
            PicassoHelper.loadSlotPreviewInto(holder.slotImage1, 1, mCatalog.getPreviewUrl(line.slot1), line.slot1.getId(), line.slot1.getPlaceholderColorCode());
        } else {
            holder.slotImage1.setImageBitmap(null);
            holder.slotCard1.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Binds each of the three positions the same way; for example, a line whose slot2 and slot3
     * are null shows one card and leaves the other two invisible but still taking space.
     */
    private void bindThreeSlot(ThreeImageObjectHolder holder, int position){
        final SlotsDataModel.Line line = mModel.getLine(position);
        if (line.slot1 != null) {
            holder.slotCard1.setVisibility(View.VISIBLE);
            PicassoHelper.loadSlotPreviewInto(holder.slotImage1, 3, mCatalog.getPreviewUrl(line.slot1), line.slot1.getId(), line.slot1.getPlaceholderColorCode());
        } else {
            holder.slotImage1.setImageBitmap(null);
            holder.slotCard1.setVisibility(View.INVISIBLE);
        }

        if (line.slot2 != null) {
            holder.slotCard2.setVisibility(View.VISIBLE);
            PicassoHelper.loadSlotPreviewInto(holder.slotImage2, 3, mCatalog.getPreviewUrl(line.slot2), line.slot2.getId(), line.slot2.getPlaceholderColorCode());
        } else {
            holder.slotImage2.setImageBitmap(null);
            holder.slotCard2.setVisibility(View.INVISIBLE);
        }

        if (line.slot3 != null) {
            holder.slotCard3.setVisibility(View.VISIBLE);
            PicassoHelper.loadSlotPreviewInto(holder.slotImage3, 3, mCatalog.getPreviewUrl(line.slot3), line.slot3.getId(), line.slot3.getPlaceholderColorCode());
        } else {
            holder.slotImage3.setImageBitmap(null);
            holder.slotCard3.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Same per-slot binding as bindThreeSlot, for the two cards of a two-slot holder.
     */
    private void bindTwoSlot(TwoImageObjectHolder holder, int position){
        final SlotsDataModel.Line line = mModel.getLine(position);
        if (line.slot1 != null) {
            holder.slotCard1.setVisibility(View.VISIBLE);
            PicassoHelper.loadSlotPreviewInto(holder.slotImage1, 2, mCatalog.getPreviewUrl(line.slot1), line.slot1.getId(), line.slot1.getPlaceholderColorCode());
        } else {
            holder.slotImage1.setImageBitmap(null);
            holder.slotCard1.setVisibility(View.INVISIBLE);
        }

        if (line.slot2 != null) {
            holder.slotCard2.setVisibility(View.VISIBLE);
            PicassoHelper.loadSlotPreviewInto(holder.slotImage2, 2, mCatalog.getPreviewUrl(line.slot2), line.slot2.getId(), line.slot2.getPlaceholderColorCode());
        } else {
            holder.slotImage2.setImageBitmap(null);
            holder.slotCard2.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBindViewHolder(AbstractImageObjectHolder holder,
                                 int position) {
        // Dispatches on the holder class created in onCreateViewHolder rather than on the view
        // type; a holder of any other class is left unbound.
        if(holder instanceof OneImageObjectHolder)
            bindSlot((OneImageObjectHolder)holder, position);
        else if (holder instanceof TwoImageObjectHolder)
            bindTwoSlot((TwoImageObjectHolder)holder, position);
        else if(holder instanceof ThreeImageObjectHolder)
            bindThreeSlot((ThreeImageObjectHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        if (mModel != null) {
            return mModel.getLineCount();
        }

        return 0;
    }

    /**
     * Get type of cards in item.
     */
    @Override
    public int getItemViewType(int position) {
        // RecyclerView only asks for positions below getItemCount, which is 0 while mModel is
        // null, so this is reached only once a model exists.
        return mModel.getType(position).ordinal();
    }

    /**
     * Get ID of recyclerView represented slot.
     * One position of the recyclerView can represent more than one slot.
     *
     * @param position Position of recyclerView.
     * @param slotNumber Number of slot from 1 to 3.
     * @return ID of slot from {@link Slot} or null if there is no slot at this position represented.
     */
    public String getSlotId(int position, int slotNumber) {
        // A slotNumber outside 1 to 3 returns null; for 2 and 3 an empty slot in the line also
        // returns null.
        switch(slotNumber) {
            case 1:
                return mModel.getLine(position).slot1.getId();

            case 2:
                Slot s2 = mModel.getLine(position).slot2;

                if(s2 != null) {
                    return s2.getId();
                }

                return null;

            case 3:
                Slot s3 = mModel.getLine(position).slot3;

                if(s3 != null) {
                    return s3.getId();
                }

                return null;

            default:
                return null;
        }
    }

    public void setClickListener(AbstractImageObjectHolder.MyClickListener listener) {

        mListener = listener;

    }

}
