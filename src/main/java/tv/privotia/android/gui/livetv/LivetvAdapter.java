/*
 * Supplies one flipper card per LivetvEntry to the live TV RecyclerView. The constructor builds a
 * LivetvDataModel from the cached data and asks EpgManager to load the program guide in the
 * background. onEpgLoaded then rebuilds the model and refreshes the whole list. Each new holder
 * takes the listener from the weak reference, so setClickListener must be called before any holder
 * is created. Binding fills the texts, hides the prev arrow on the first card and the next arrow
 * on the last, and hands the preview image to PicassoHelper.
 */
package tv.privotia.android.gui.livetv;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import tv.privotia.android.R;
import tv.privotia.android.api.epg.EpgManager;
import tv.privotia.android.gui.util.PicassoHelper;

public class LivetvAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements EpgManager.EpgCallback {

    /**
     * The reference is weak so the adapter does not keep the listener alive. If the listener has
     * been collected, new holders get null and ignore taps.
     */
    public WeakReference<FlipperLivestreamObjectHolder.MyClickListener> mListener;
    public LivetvDataModel mLivetvDataModel;

    public LivetvAdapter() {
        EpgManager epgManager = EpgManager.getInstance();
        mLivetvDataModel = new LivetvDataModel();
        epgManager.loadDataInBackground(this);
    }

    private void bindSlot(final FlipperLivestreamObjectHolder holder, final int position) {
        // RecyclerView binds only positions below getItemCount, so getEntry finds an entry here.
        LivetvEntry entry = mLivetvDataModel.getEntry(position);


        holder.action.setText(R.string.epg_flipper_call_to_action);

        // Headline: default, now, or next show with start time
        TextView headline = holder.headline;
        if ( headline != null ) {
            headline.setText(entry.getHeadline());
        }

        // Description from showinfo
        TextView description = holder.description;
        if ( description != null ) {
            description.setText(entry.getDescription());
        }

        TextView textField = holder.slotTitle;
        if ( textField != null ) {
            textField.setText(entry.getTitle());
        }

        // First slot doesn't need PrevIcon
        if ( position == 0 ) {
            holder.prevImage.setVisibility(View.GONE);
        }
        else {
            holder.prevImage.setVisibility(View.VISIBLE);
        }

        // If we are on last Element, we need no NextDots
        if ( position < (getItemCount() -1)) {
            holder.nextImage.setVisibility(View.VISIBLE);
        }
        else {
            holder.nextImage.setVisibility(View.GONE);
        }

        PicassoHelper.loadEpgPreviewInto(holder.clipImage1.getContext(), holder.clipImage1, 1, entry.getImageUrl(), true);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_flipper_epg, parent, false);

        FlipperLivestreamObjectHolder holder = new FlipperLivestreamObjectHolder(itemLayoutView);
        holder.setMyClickListener(mListener.get());
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if ( holder instanceof FlipperLivestreamObjectHolder) {
            bindSlot((FlipperLivestreamObjectHolder) holder, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single view type, and onBindViewHolder still checks the holder class before
        // binding.
        return 1;
    }

    @Override
    public int getItemCount() {
        return (mLivetvDataModel == null) ? 0 : mLivetvDataModel.getItemCount();
    }



    @Override
    public void onEpgLoaded(boolean success) {
        // The new model reads the slot cache and the EPG shows again. success is not checked, so a
        // failed load still rebuilds the list, which falls back to the default entry or stays
        // empty.
        mLivetvDataModel = new LivetvDataModel();
        notifyDataSetChanged();
    }


    /**
     * Both an out-of-range position and a null title give "", never null.
     */
    public String getItemTitle(int position) {
        LivetvEntry entry = mLivetvDataModel.getEntry(position);
        String title = "";
        if ( entry != null ) {
            title = entry.getTitle();
        }
        return (title == null) ? "" : title;
    }

    /**
     * Unlike getItemTitle, this returns null for a position outside the list.
     */
    public String getSlotId(int position) {
        LivetvEntry entry = mLivetvDataModel.getEntry(position);
        if ( entry == null ) {
            return null;
        }
        return entry.getSlotId();
    }

    public void setClickListener(FlipperLivestreamObjectHolder.MyClickListener listener) {
        mListener = new WeakReference<>(listener);
    }

}
