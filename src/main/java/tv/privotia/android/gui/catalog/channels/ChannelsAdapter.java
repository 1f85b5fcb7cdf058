/*
 * Feeds a RecyclerView grid of channel cards, one row per ChannelsDataModel line, built either for
 * one theme's channels or, with a null theme id, for the theme list. The model starts empty. Once
 * the shared Catalog is ready, a DataLoader task builds the real model off the UI thread, stores
 * the catalog in mCatalog, and swaps the model in on the main thread. Row view types are CardType
 * ordinals, so onCreateViewHolder picks a layout and holder per row and onBindViewHolder fills it
 * with titles and icons. showAd and hideAd insert or remove a banner row in the live model and
 * notify the view.
 */
package tv.privotia.android.gui.catalog.channels;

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

import tv.privotia.android.R;
import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.catalog.Catalog;
import tv.privotia.android.api.catalog.CatalogCallback;
import tv.privotia.android.core.data.catalog.Channel;
import tv.privotia.android.gui.holder.AbstractImageObjectHolder;
import tv.privotia.android.gui.holder.OneImageObjectHolder;
import tv.privotia.android.gui.program.ProgramActivity;
import tv.privotia.android.gui.util.BannerAdObjectHolder;
import tv.privotia.android.gui.util.PicassoHelper;

public class ChannelsAdapter extends RecyclerView.Adapter<AbstractImageObjectHolder> implements CatalogCallback {
    public final String mThemeId;
    /**
     * Replaced wholesale by DataLoader and set to null by clear(). getItemCount reports 0 while it
     * is null.
     */
    public ChannelsDataModel mModel;
    public AbstractImageObjectHolder.MyClickListener mListener;
    /**
     * Cards per row, read from resources. ChannelsDataModel turns it into each row's card type,
     * using at most five slots.
     */
    public final int mChannelsInLine;
    /**
     * Null until DataLoader's background step assigns it. Binding reads icon URLs from it, which
     * only happens once a built model has rows, because the initial empty model yields no items to
     * bind.
     */
    public Catalog mCatalog;
    /**
     * Held weakly so the adapter does not keep the fragment alive. It is only used to set up the
     * parallax banner view.
     */
    public final WeakReference<Fragment> mFragment;

    public ChannelsAdapter(Context context, String themeId, Fragment fragment) {
        mFragment = new WeakReference<>(fragment);
        mThemeId = themeId;
        mChannelsInLine = context.getResources().getInteger(R.integer.cat_channels_in_line);
        mModel = new ChannelsDataModel();

        final Catalog catalog = Catalog.getInstance();
        // The callback is registered before the readiness check. If the catalog is already ready,
        // it is unregistered and the model is built at once rather than waiting for
        // onCatalogParsed.
        catalog.addCallback(this);
        if (catalog.isCatalogReady()) {
            catalog.removeCallback(this);

            final DataLoader loader = new DataLoader(this);
            loader.execute(catalog);
        }
    }

    /**
     * Detaches from the catalog and drops the listener, model and catalog, after which
     * getItemCount reports 0. Holders already created keep the listener they were given.
     */
    public void clear() {
        Catalog.getInstance().removeCallback(this);
        mListener = null;
        mModel = null;
        mCatalog = null;
    }

    @Override
    public synchronized int getItemCount() {
        if(mModel != null) {
            return mModel.getLineCount();
        }

        return 0;
    }

    /**
     * Maps a row position and a 1-based slot to that card's channel id. Slots outside 1 to 5 give
     * null, as do slots 2 to 5 when they are empty in a short last row. For example, with 3 per
     * row and 7 channels, getChannelId(2, 2) returns null.
     */
    public String getChannelId(int position, int slot) {
        switch (slot) {
            case 1: {
                return mModel.getLine(position).channel1.getId();
            }

            case 2: {
                final Channel channel = mModel.getLine(position).channel2;
                return channel != null ? channel.getId() : null;
            }

            case 3: {
                final Channel channel = mModel.getLine(position).channel3;
                return channel != null ? channel.getId() : null;
            }

            case 4: {
                final Channel channel = mModel.getLine(position).channel4;
                return channel != null ? channel.getId() : null;
            }

            case 5: {
                final Channel channel = mModel.getLine(position).channel5;
                return channel != null ? channel.getId() : null;
            }
        }

        return null;
    }

    @Override
    public synchronized int getItemViewType(int position) {
        return mModel.getType(position).ordinal();
    }

    @Override
    public AbstractImageObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ProgramActivity.CardType.Slot.ordinal()) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_one_channel, parent, false);
            final AbstractImageObjectHolder holder = new OneChannelObjectHolder(view);
            holder.setMyClickListener(mListener);

            return holder;

        } else if (viewType == ProgramActivity.CardType.TwoSlot.ordinal()) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_two_channel, parent, false);
            final AbstractImageObjectHolder holder = new TwoChannelObjectHolder(view);
            holder.setMyClickListener(mListener);

            return holder;

        } else if (viewType == ProgramActivity.CardType.ThreeSlot.ordinal()) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_three_channel, parent, false);
            AbstractImageObjectHolder holder = new ThreeChannelObjectHolder(view);
            holder.setMyClickListener(mListener);

            return holder;

        } else if (viewType == ProgramActivity.CardType.FourSlot.ordinal()) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_four_channel, parent, false);
            AbstractImageObjectHolder holder = new FourChannelObjectHolder(view);
            holder.setMyClickListener(mListener);

            return holder;

        } else if (viewType == ProgramActivity.CardType.FiveSlot.ordinal()) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_five_channel, parent, false);
            AbstractImageObjectHolder holder = new FiveChannelObjectHolder(view);
            holder.setMyClickListener(mListener);

            return holder;

        } else if(viewType == ProgramActivity.CardType.BannerAd.ordinal()) {
            // The banner row is inflated as a ViewGroup and handed to AppConfiguration together
            // with the fragment. If the fragment has already been collected, the view is returned
            // without that setup.
            final ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.parallax_banner_ad, parent, false);
            final Fragment fragment = mFragment.get();
            if(fragment != null) {
                AppConfiguration.getInstance().setParallaxView(view, fragment);
            }

            return new BannerAdObjectHolder(view);

        } else {
            // Any view type not matched above gets a plain single-image card.
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_slot, parent, false);

            return new OneImageObjectHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final AbstractImageObjectHolder holder, int position) {
        if (holder instanceof OneChannelObjectHolder) {
            bindSlot((OneChannelObjectHolder) holder, position);

        } else if (holder instanceof TwoChannelObjectHolder) {
            bindTwoSlot((TwoChannelObjectHolder) holder, position);

        } else if (holder instanceof ThreeChannelObjectHolder) {
            bindThreeSlot((ThreeChannelObjectHolder) holder, position);

        } else if (holder instanceof FourChannelObjectHolder) {
            bindFourSlot((FourChannelObjectHolder) holder, position);

        } else if (holder instanceof FiveChannelObjectHolder) {
            bindFiveSlot((FiveChannelObjectHolder) holder, position);
        }
    }

    private void bindSlot(OneChannelObjectHolder holder, int position) {
        // Each slot of a row is handled separately. An empty slot clears its image before hiding
        // the card, so a recycled holder does not keep showing a previous channel's icon.
        // INVISIBLE rather than GONE keeps the empty card's space, so the row's cards stay
        // aligned.
        final ChannelsDataModel.Line line = mModel.getLine(position);
        if(line.channel1 != null) {
            holder.slotCard1.setVisibility(View.VISIBLE);
            // The second argument is this row's card count and matches its card type. The icon URL
            // comes from mCatalog, alongside the channel id and its placeholder colour. The
            // single-card layout shows no title.
            PicassoHelper.loadInto_400x400(holder.slotImage1, 1, mCatalog.getIconUrl(line.channel1), line.channel1.getId(), line.channel1.getPlaceholderColorCode(), null);

        } else {
            holder.slotImage1.setImageBitmap(null);
            holder.slotCard1.setVisibility(View.INVISIBLE);
        }
    }

    private void bindTwoSlot(TwoChannelObjectHolder holder, int position) {
        // Same per-slot pattern as bindSlot plus a title per card, passing 2 as the card count.
        // Only the last row of the model can have an empty second slot.
        final ChannelsDataModel.Line line = mModel.getLine(position);
        if(line.channel1 != null) {
            holder.slotCard1.setVisibility(View.VISIBLE);
            holder.text1.setText(line.channel1.getTitle());
            PicassoHelper.loadInto_400x400(holder.slotImage1, 2, mCatalog.getIconUrl(line.channel1), line.channel1.getId(), line.channel1.getPlaceholderColorCode(), null);

        } else {
            holder.slotImage1.setImageBitmap(null);
            holder.slotCard1.setVisibility(View.INVISIBLE);
        }

        if(line.channel2 != null) {
            holder.slotCard2.setVisibility(View.VISIBLE);
            holder.text2.setText(line.channel2.getTitle());
            PicassoHelper.loadInto_400x400(holder.slotImage2, 2, mCatalog.getIconUrl(line.channel2), line.channel2.getId(), line.channel2.getPlaceholderColorCode(), null);

        } else {
            holder.slotImage2.setImageBitmap(null);
            holder.slotCard2.setVisibility(View.INVISIBLE);
        }
    }

    private void bindThreeSlot(ThreeChannelObjectHolder holder, int position) {
        // Three-card variant of the same pattern, passing 3 as the card count for every slot.
        final ChannelsDataModel.Line line = mModel.getLine(position);
        if(line.channel1 != null) {
            holder.slotCard1.setVisibility(View.VISIBLE);
            holder.text1.setText(line.channel1.getTitle());
            PicassoHelper.loadInto_400x400(holder.slotImage1, 3, mCatalog.getIconUrl(line.channel1), line.channel1.getId(), line.channel1.getPlaceholderColorCode(), null);

        } else {
            holder.slotImage1.setImageBitmap(null);
            holder.slotCard1.setVisibility(View.INVISIBLE);
        }

        if(line.channel2 != null) {
            holder.slotCard2.setVisibility(View.VISIBLE);
            holder.text2.setText(line.channel2.getTitle());
            PicassoHelper.loadInto_400x400(holder.slotImage2, 3, mCatalog.getIconUrl(line.channel2), line.channel2.getId(), line.channel2.getPlaceholderColorCode(), null);

        } else {
            holder.slotImage2.setImageBitmap(null);
            holder.slotCard2.setVisibility(View.INVISIBLE);
        }

        if(line.channel3 != null) {
            holder.slotCard3.setVisibility(View.VISIBLE);
            holder.text3.setText(line.channel3.getTitle());
            PicassoHelper.loadInto_400x400(holder.slotImage3, 3, mCatalog.getIconUrl(line.channel3), line.channel3.getId(), line.channel3.getPlaceholderColorCode(), null);

        } else {
            holder.slotImage3.setImageBitmap(null);
            holder.slotCard3.setVisibility(View.INVISIBLE);
        }
    }

    private void bindFourSlot(FourChannelObjectHolder holder, int position) {
        // Four-card variant, passing 4 as the card count. Slots 2 to 4 may be empty in the last
        // row.
        final ChannelsDataModel.Line line = mModel.getLine(position);
        if(line.channel1 != null) {
            holder.slotCard1.setVisibility(View.VISIBLE);
            holder.text1.setText(line.channel1.getTitle());
            PicassoHelper.loadInto_400x400(holder.slotImage1, 4, mCatalog.getIconUrl(line.channel1), line.channel1.getId(), line.channel1.getPlaceholderColorCode(), null);

        } else {
            holder.slotImage1.setImageBitmap(null);
            holder.slotCard1.setVisibility(View.INVISIBLE);
        }

        if(line.channel2 != null) {
            holder.slotCard2.setVisibility(View.VISIBLE);
            holder.text2.setText(line.channel2.getTitle());
            PicassoHelper.loadInto_400x400(holder.slotImage2, 4, mCatalog.getIconUrl(line.channel2), line.channel2.getId(), line.channel2.getPlaceholderColorCode(), null);

        } else {
            holder.slotImage2.setImageBitmap(null);
            holder.slotCard2.setVisibility(View.INVISIBLE);
        }

        if(line.channel3 != null) {
            holder.slotCard3.setVisibility(View.VISIBLE);
            holder.text3.setText(line.channel3.getTitle());
            PicassoHelper.loadInto_400x400(holder.slotImage3, 4, mCatalog.getIconUrl(line.channel3), line.channel3.getId(), line.channel3.getPlaceholderColorCode(), null);

        } else {
            holder.slotImage3.setImageBitmap(null);
            holder.slotCard3.setVisibility(View.INVISIBLE);
        }

        if(line.channel4 != null) {
            holder.slotCard4.setVisibility(View.VISIBLE);
            holder.text4.setText(line.channel4.getTitle());
            PicassoHelper.loadInto_400x400(holder.slotImage4, 4, mCatalog.getIconUrl(line.channel4), line.channel4.getId(), line.channel4.getPlaceholderColorCode(), null);

        } else {
            holder.slotImage4.setImageBitmap(null);
            holder.slotCard4.setVisibility(View.INVISIBLE);
        }
    }

    private void bindFiveSlot(FiveChannelObjectHolder holder, int position) {
        // Five-card variant, passing 5 as the card count. This is the widest row the model builds,
        // since slots beyond five are never filled.
        final ChannelsDataModel.Line line = mModel.getLine(position);
        if(line.channel1 != null) {
            holder.slotCard1.setVisibility(View.VISIBLE);
            holder.text1.setText(line.channel1.getTitle());
            PicassoHelper.loadInto_400x400(holder.slotImage1, 5, mCatalog.getIconUrl(line.channel1), line.channel1.getId(), line.channel1.getPlaceholderColorCode(), null);

        } else {
            holder.slotImage1.setImageBitmap(null);
            holder.slotCard1.setVisibility(View.INVISIBLE);
        }

        if(line.channel2 != null) {
            holder.slotCard2.setVisibility(View.VISIBLE);
            holder.text2.setText(line.channel2.getTitle());
            PicassoHelper.loadInto_400x400(holder.slotImage2, 5, mCatalog.getIconUrl(line.channel2), line.channel2.getId(), line.channel2.getPlaceholderColorCode(), null);

        } else {
            holder.slotImage2.setImageBitmap(null);
            holder.slotCard2.setVisibility(View.INVISIBLE);
        }

        if(line.channel3 != null) {
            holder.slotCard3.setVisibility(View.VISIBLE);
            holder.text3.setText(line.channel3.getTitle());
            PicassoHelper.loadInto_400x400(holder.slotImage3, 5, mCatalog.getIconUrl(line.channel3), line.channel3.getId(), line.channel3.getPlaceholderColorCode(), null);

        } else {
            holder.slotImage3.setImageBitmap(null);
            holder.slotCard3.setVisibility(View.INVISIBLE);
        }

        if(line.channel4 != null) {
            holder.slotCard4.setVisibility(View.VISIBLE);
            holder.text4.setText(line.channel4.getTitle());
            PicassoHelper.loadInto_400x400(holder.slotImage4, 5, mCatalog.getIconUrl(line.channel4), line.channel4.getId(), line.channel4.getPlaceholderColorCode(), null);

        } else {
            holder.slotImage4.setImageBitmap(null);
            holder.slotCard4.setVisibility(View.INVISIBLE);
        }

        if(line.channel5 != null) {
            holder.slotCard5.setVisibility(View.VISIBLE);
            holder.text5.setText(line.channel5.getTitle());
            PicassoHelper.loadInto_400x400(holder.slotImage5, 5, mCatalog.getIconUrl(line.channel5), line.channel5.getId(), line.channel5.getPlaceholderColorCode(), null);

        } else {
            holder.slotImage5.setImageBitmap(null);
            holder.slotCard5.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Affects only holders created after this call, because onCreateViewHolder copies the listener
     * into each new holder.
     */
    public void setClickListener(AbstractImageObjectHolder.MyClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onCatalogNotLoaded() {
    }

    @Override
    public void onCatalogParsed(Catalog catalog) {
        // Unregisters before starting the loader, so this adapter builds its model once per
        // registration.
        catalog.removeCallback(this);

        final DataLoader loader = new DataLoader(this);
        loader.execute(catalog);
    }

    /**
     * Any existing banner row is removed first, with a full refresh, so at most one banner is
     * present. The new banner goes in at row 2 when the model has at least two rows. Example: 5
     * rows become 6 with the banner at position 2. With 1 row, the old banner is still removed but
     * nothing is inserted.
     */
    public synchronized void showAd() {
        if(mModel != null) {
            if(mModel.hasAd()) {
                mModel.removeAd();
                notifyDataSetChanged();
            }

            final int pos = mModel.addAd();
            if(pos != -1) {
                notifyItemInserted(pos);
            }
        }
    }

    /**
     * On the main thread the removal and refresh happen at once under the lock. From any other
     * thread both are posted together to the main looper, so this can be called off the UI thread.
     */
    public synchronized void hideAd() {
        if(Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    hideAd();
                }
            });
            return;
        }

        // removeAd returns -1 when no banner row exists, so the view is only refreshed when a row
        // was actually removed.
        if(mModel != null && mModel.removeAd() != -1) {
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the adapter weakly so a pending task does not keep it alive. If the adapter has been
     * collected, both steps do nothing and the result is null.
     */
    public static class DataLoader extends AsyncTask<Catalog, Integer, ChannelsDataModel> {
        public final WeakReference<ChannelsAdapter> mChannelsAdapter;

        public DataLoader(ChannelsAdapter channelsAdapter) {
            mChannelsAdapter = new WeakReference<>(channelsAdapter);
        }

        @Override
        public ChannelsDataModel doInBackground(Catalog... params) {
            final ChannelsAdapter channelsAdapter = mChannelsAdapter.get();
            if(channelsAdapter == null) {
                return null;
            }

            // mCatalog is set before the model is built and swapped in, so every bind that reads
            // icon URLs finds it already assigned.
            channelsAdapter.mCatalog = params[0];
            return new ChannelsDataModel(channelsAdapter.mCatalog, channelsAdapter.mThemeId, channelsAdapter.mChannelsInLine);
        }

        @Override
        public void onPostExecute(ChannelsDataModel result) {
            final ChannelsAdapter channelsAdapter = mChannelsAdapter.get();
            if(channelsAdapter == null) {
                return;
            }

            // Runs on the main thread, so the model swap and the notification happen where
            // RecyclerView reads the data. A banner row added to the previous model is not carried
            // into the new one.
            channelsAdapter.mModel = result;
            channelsAdapter.notifyDataSetChanged();
        }
    }
}
