/*
 * Turns the catalog's station list into rows of up to five provider cards plus an optional banner
 * row. The constructor registers with the Catalog singleton; once the catalog is parsed, or at
 * once if it is already ready, a DataLoader AsyncTask builds a StationsDataModel in the background
 * and installs it on the main thread. Each row's CardType ordinal is its view type, so
 * onCreateViewHolder inflates the matching layout and onBindViewHolder dispatches by holder class
 * to a bind method. showAd and hideAd insert or remove the banner row in the model and notify the
 * RecyclerView.
 */
package tv.privotia.android.gui.catalog.stations;

import android.content.Context;
import android.content.res.Resources;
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
import tv.privotia.android.core.data.catalog.Provider;
import tv.privotia.android.gui.holder.AbstractImageObjectHolder;
import tv.privotia.android.gui.holder.FiveImageObjectHolder;
import tv.privotia.android.gui.holder.FourImageObjectHolder;
import tv.privotia.android.gui.holder.OneImageObjectHolder;
import tv.privotia.android.gui.holder.ThreeImageObjectHolder;
import tv.privotia.android.gui.holder.TwoImageObjectHolder;
import tv.privotia.android.gui.program.ProgramActivity;
import tv.privotia.android.gui.util.BannerAdObjectHolder;
import tv.privotia.android.gui.util.PicassoHelper;

public class StationsAdapter extends RecyclerView.Adapter<AbstractImageObjectHolder>
        implements CatalogCallback {

    /**
     * Read from the cat_provider_in_line integer resource; it sets how many slots each row gets
     * and therefore which row CardType the model uses, e.g. 4 gives FourSlot rows.
     */
    public final int mProvidersInLine;

    /**
     * Starts as an empty model so getItemCount is 0 until DataLoader swaps in the real one;
     * clear() sets it to null.
     */
    public StationsDataModel mModel;
    /**
     * Copied into each card holder when onCreateViewHolder makes it, so it must be set before
     * holders are created.
     */
    public AbstractImageObjectHolder.MyClickListener mListener;
    /**
     * Written only by DataLoader, before it installs a filled model, so the bind methods can read
     * icon URLs from it once there are rows.
     */
    public Catalog mCatalog;
    public final WeakReference<Fragment> mFragment;

    public StationsAdapter(Context context, Fragment fragment) {
        super();

        // ссылка на родительский фрагмент, нужна баннеру при создании его View
        mFragment = new WeakReference<>(fragment);

        Resources resources = context.getResources();
        mProvidersInLine = resources.getInteger(R.integer.cat_provider_in_line);
        mModel = new StationsDataModel();

        final Catalog catalog = Catalog.getInstance();

        // Both branches end with one DataLoader run and the adapter unregistered: here when the
        // catalog is ready now, otherwise in onCatalogParsed.
        catalog.addCallback(this);

        // каталог уже готов и колбек не придёт, поэтому загружаем сразу
        if (catalog.isCatalogReady()) {
            // Unregistering first keeps a later parse notification from reaching this adapter and
            // starting a second load.
            catalog.removeCallback(this);
            DataLoader dataLoader = new DataLoader(this);
            dataLoader.execute(catalog);
        }
    }

    /**
     * Заполняет строку из пяти слотов.
     *
     */
    private void bindFiveSlot(FiveImageObjectHolder holder, int position) {

        // Position is the model index, since adapter items map one-to-one to model lines, banner
        // row included.
        StationsDataModel.Line curLine = mModel.getLine(position);

        // Every slot follows the same rule: a present provider shows its card with name and icon,
        // an empty slot clears the image and turns the card INVISIBLE, which keeps its space so
        // the other cards stay in their columns.
        if (curLine.provider1 != null) {
            holder.slotCard1.setVisibility(View.VISIBLE);
            holder.setText1(curLine.provider1.getName());
            PicassoHelper.loadInto_400x400(holder.slotImage1, 3, mCatalog.getIconUrl(curLine.provider1),
                    curLine.provider1.getId(), curLine.provider1.getPlaceholderColorCode(), holder.textView1);

        } else {
            // Clearing the bitmap matters because the holder is recycled and would otherwise still
            // show the icon of the row it last displayed.
            holder.slotImage1.setImageBitmap(null);
            holder.slotCard1.setVisibility(View.INVISIBLE);
        }

        if (curLine.provider2 != null) {
            // для картинок нужно показать обе части: и картинку и текст
            holder.slotCard2.setVisibility(View.VISIBLE);
            holder.setText2(curLine.provider2.getName());
            PicassoHelper.loadInto_400x400(holder.slotImage2, 3, mCatalog.getIconUrl(curLine.provider2),
                    curLine.provider2.getId(), curLine.provider2.getPlaceholderColorCode(), holder.textView2);


        } else {
            holder.slotImage2.setImageBitmap(null);
            holder.slotCard2.setVisibility(View.INVISIBLE);
        }

        if (curLine.provider3 != null) {
            holder.slotCard3.setVisibility(View.VISIBLE);
            holder.setText3(curLine.provider3.getName());

            PicassoHelper.loadInto_400x400(holder.slotImage3, 3, mCatalog.getIconUrl(curLine.provider3),
                    curLine.provider3.getId(), curLine.provider3.getPlaceholderColorCode(), holder.textView3);


        } else {
            holder.slotImage3.setImageBitmap(null);
            holder.slotCard3.setVisibility(View.INVISIBLE);
        }

        if (curLine.provider4 != null) {
            holder.slotCard4.setVisibility(View.VISIBLE);
            holder.setText4(curLine.provider4.getName());

            PicassoHelper.loadInto_400x400(holder.slotImage4, 4, mCatalog.getIconUrl(curLine.provider4),
                    curLine.provider4.getId(), curLine.provider4.getPlaceholderColorCode(), holder.textView4);
        } else {
            holder.slotImage4.setImageBitmap(null);
            holder.slotCard4.setVisibility(View.INVISIBLE);
        }

        // Only trailing slots of the last row can be empty, since the model fills rows in order;
        // e.g. 12 stations at 5 per row give rows of 5, 5 and 2, so slots 3 to 5 of the third row
        // are hidden.
        if (curLine.provider5 != null) {
            holder.slotCard5.setVisibility(View.VISIBLE);
            holder.setText5(curLine.provider5.getName());

            PicassoHelper.loadInto_400x400(holder.slotImage5, 5, mCatalog.getIconUrl(curLine.provider5),
                    curLine.provider5.getId(), curLine.provider5.getPlaceholderColorCode(), holder.textView5);
        } else {
            holder.slotImage5.setImageBitmap(null);
            holder.slotCard5.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Заполняет строку из четырёх слотов.
     *
     */
    private void bindFourSlot(FourImageObjectHolder holder, int position) {

        // Same fill-or-hide rule as bindFiveSlot, for rows built with four providers per line.
        StationsDataModel.Line curLine = mModel.getLine(position);

        if (curLine.provider1 != null) {
            holder.slotCard1.setVisibility(View.VISIBLE);
            holder.setText1(curLine.provider1.getName());
            PicassoHelper.loadInto_400x400(holder.slotImage1, 3, mCatalog.getIconUrl(curLine.provider1),
                    curLine.provider1.getId(), curLine.provider1.getPlaceholderColorCode(), holder.textView1);
        } else {
            holder.slotImage1.setImageBitmap(null);
            holder.slotCard1.setVisibility(View.INVISIBLE);
        }

        if (curLine.provider2 != null) {
            holder.slotCard2.setVisibility(View.VISIBLE);
            holder.setText2(curLine.provider2.getName());
            PicassoHelper.loadInto_400x400(holder.slotImage2, 3, mCatalog.getIconUrl(curLine.provider2),
                    curLine.provider2.getId(), curLine.provider2.getPlaceholderColorCode(), holder.textView2);

        } else {
            holder.slotImage2.setImageBitmap(null);
            holder.slotCard2.setVisibility(View.INVISIBLE);
        }

        if (curLine.provider3 != null) {
            holder.slotCard3.setVisibility(View.VISIBLE);
            holder.setText3(curLine.provider3.getName());

            PicassoHelper.loadInto_400x400(holder.slotImage3, 3, mCatalog.getIconUrl(curLine.provider3),
                    curLine.provider3.getId(), curLine.provider3.getPlaceholderColorCode(), holder.textView3);

        } else {
            holder.slotImage3.setImageBitmap(null);
            holder.slotCard3.setVisibility(View.INVISIBLE);
        }

        if (curLine.provider4 != null) {
            holder.slotCard4.setVisibility(View.VISIBLE);
            holder.setText4(curLine.provider4.getName());

            PicassoHelper.loadInto_400x400(holder.slotImage4, 4, mCatalog.getIconUrl(curLine.provider4),
                    curLine.provider4.getId(), curLine.provider4.getPlaceholderColorCode(), holder.textView4);
        } else {
            holder.slotImage4.setImageBitmap(null);
            holder.slotCard4.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Заполняет строку из одного слота.
     *
     * @param slotHolder  - ссылка на элемент View который нужно заполнить данными из модели.
     * @param position    - позиция строки в модели
     */
    private void bindSlot(OneImageObjectHolder slotHolder, int position) {

        // Same fill-or-hide rule, for single-slot rows.
        StationsDataModel.Line curLine = mModel.getLine(position);

        if (curLine.provider1 != null) {
            slotHolder.slotCard1.setVisibility(View.VISIBLE);
            slotHolder.setText1(curLine.provider1.getName());

            PicassoHelper.loadInto_400x400(slotHolder.slotImage1, 1, mCatalog.getIconUrl(curLine.provider1),
                    curLine.provider1.getId(), curLine.provider1.getPlaceholderColorCode(), slotHolder.textView1);

        } else {
            slotHolder.slotImage1.setImageBitmap(null);
            slotHolder.slotCard1.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Заполняет строку из трёх слотов.
     *
     */
    private void bindThreeSlot(ThreeImageObjectHolder holder, int position) {

        // Same fill-or-hide rule as bindFiveSlot, for three-slot rows.
        StationsDataModel.Line curLine = mModel.getLine(position);

        if (curLine.provider1 != null) {
            holder.slotCard1.setVisibility(View.VISIBLE);
            holder.setText1(curLine.provider1.getName());
            PicassoHelper.loadInto_400x400(holder.slotImage1, 3, mCatalog.getIconUrl(curLine.provider1),
                    curLine.provider1.getId(), curLine.provider1.getPlaceholderColorCode(), holder.textView1);
        } else {
            holder.slotImage1.setImageBitmap(null);
            holder.slotCard1.setVisibility(View.INVISIBLE);
        }

        if (curLine.provider2 != null) {
            holder.slotCard2.setVisibility(View.VISIBLE);
            holder.setText2(curLine.provider2.getName());
            PicassoHelper.loadInto_400x400(holder.slotImage2, 3, mCatalog.getIconUrl(curLine.provider2),
                    curLine.provider2.getId(), curLine.provider2.getPlaceholderColorCode(), holder.textView2);

        } else {
            holder.slotImage2.setImageBitmap(null);
            holder.slotCard2.setVisibility(View.INVISIBLE);
        }

        if (curLine.provider3 != null) {
            holder.slotCard3.setVisibility(View.VISIBLE);
            holder.setText3(curLine.provider3.getName());

            PicassoHelper.loadInto_400x400(holder.slotImage3, 3, mCatalog.getIconUrl(curLine.provider3),
                    curLine.provider3.getId(), curLine.provider3.getPlaceholderColorCode(), holder.textView3);

        } else {
            holder.slotImage3.setImageBitmap(null);
            holder.slotCard3.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Заполняет строку из двух слотов.
     *
     * @param slotHolder  - ссылка на элемент View который нужно заполнить данными из модели.
     * @param position    - позиция строки в модели
     */
    private void bindTwoSlot(TwoImageObjectHolder slotHolder, int position) {

        // Same fill-or-hide rule for two-slot rows; e.g. 7 stations at 2 per row leave the second
        // slot of the fourth row hidden.
        StationsDataModel.Line curLine = mModel.getLine(position);

        if (curLine.provider1 != null) {
            slotHolder.slotCard1.setVisibility(View.VISIBLE);
            slotHolder.setText1(curLine.provider1.getName());
            PicassoHelper.loadInto_400x400(slotHolder.slotImage1, 2, mCatalog.getIconUrl(curLine.provider1),
                    curLine.provider1.getId(), curLine.provider1.getPlaceholderColorCode(), slotHolder.textView1);

        } else {
            slotHolder.slotImage1.setImageBitmap(null);
            slotHolder.slotCard1.setVisibility(View.INVISIBLE);
        }

        if (curLine.provider2 != null) {
            slotHolder.slotCard2.setVisibility(View.VISIBLE);
            slotHolder.setText2(curLine.provider2.getName());
            PicassoHelper.loadInto_400x400(slotHolder.slotImage2, 2, mCatalog.getIconUrl(curLine.provider2),
                    curLine.provider2.getId(), curLine.provider2.getPlaceholderColorCode(), slotHolder.textView2);

        } else {
            slotHolder.slotImage2.setImageBitmap(null);
            slotHolder.slotCard2.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Удаляет ссылки для разрушения адаптера GC'ом.
     *
     */
    public void clear() {
        // Called from the fragment's onDestroyView. Afterwards getItemCount reports 0 and showAd
        // and hideAd do nothing, since each checks mModel.
        Catalog.getInstance().removeCallback(this);
        mListener = null;
        mModel = null;
        mCatalog = null;
    }

    @Override
    public synchronized int getItemCount() {
        // mModel is null only after clear(); before data arrives it is an empty model.
        if (mModel != null) {
            return mModel.getLineCount();
        }

        return 0;
    }

    // Return the view type of the item at position for the purposes of view recycling.
    @Override
    public synchronized int getItemViewType(int position) {
        // The CardType ordinal of the line is the view type; onCreateViewHolder compares against
        // the same ordinals to choose a layout.
        return mModel.getType(position).ordinal();
    }

    /**
     * Возвращает идентификатор провайдера по позиции строки и номеру слота в ней.
     *
     * @param iLine - позиция строки в списке.
     * @param track - номер слота в строке, начиная с 1.
     * @return String - идентификатор провайдера или null, если слот пуст или номер слота не от 1 до 5
     */
    public String getProviderId(int iLine, int track) {

        switch (track) {
            case 1:
                return mModel.getLine(iLine).provider1.getId();

            case 2:
                Provider prov2 = mModel.getLine(iLine).provider2;
                if (prov2 != null) {
                    return prov2.getId();
                }
                return null;

            case 3:
                Provider prov3 = mModel.getLine(iLine).provider3;
                if (prov3 != null) {
                    return prov3.getId();
                }
                return null;

            case 4:
                Provider prov4 = mModel.getLine(iLine).provider4;
                if (prov4 != null) {
                    return prov4.getId();
                }
                return null;

            case 5:
                Provider prov5 = mModel.getLine(iLine).provider5;
                if (prov5 != null) {
                    return prov5.getId();
                }
                return null;
        }

        // Any track outside 1 to 5 falls through to null.
        return null;
    }

    /**
     * Удаляет первый по счету баннер.
     *
     */
    public synchronized void hideAd() {
        // Posting to the main looper allows hideAd to be called from any thread. The banner row
        // is removed there together with the refresh.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The posted Runnable calls hideAd again, which now passes the looper check and runs
            // the removal below.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // должен быть главный поток!
                    hideAd();
                }
            });
            // Return so the model is only changed by the posted call on the main thread.
            return;
        }

        if (mModel != null) {
            // removeAd returns the index the banner had or -1, and a full refresh follows only
            // when a row was really removed.
            int removePosition = mModel.removeAd();
            if (removePosition != -1) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Вызывается, когда каталог разобран: отписывается от каталога
     * и загружает данные в модель.
     *
     */
    @Override
    public void onCatalogParsed(Catalog catalog) {
        // Unregistering before loading means one parse notification leads to one load.
        catalog.removeCallback(this);
        new DataLoader(this).execute(catalog);

    }

    @Override
    public void onCatalogNotLoaded() {
    }

    public void setClickListener(AbstractImageObjectHolder.MyClickListener listener) {
        // Only holders created after this call get the listener; the fragment sets it before
        // attaching the adapter.
        mListener = listener;
    }

    /**
     * Добавляет новый баннер на третью позицию, убрав старый, если он был.
     *
     */
    public synchronized void showAd() {

        if (mModel != null) {
            // Если реклама уже есть, добавлять вторую нельзя
            if (mModel.hasAd()) {
                // удаляет старую рекламу и сообщает об изменении
                mModel.removeAd();
                notifyDataSetChanged();
            }

            // addAd inserts at index 2 only when the list has at least two rows; e.g. 4 station
            // rows become rows 0, 1, banner, 2, 3, and the insert at 2 is reported. With one row
            // it returns -1 and nothing is shown.
            int adPosition = mModel.addAd();
            if (adPosition != -1) {
                // Only the insertion is reported here, since any earlier removal was already
                // refreshed above.
                notifyItemInserted(adPosition);
            }
        }
    }

    /**
     * Обновляет данные холдера по позиции.
     *
     * @param holder   AbstractImageObjectHolder - холдер любого типа
     * @param position - позиция элемента в Recycler View
     */
    @Override
    public void onBindViewHolder(final AbstractImageObjectHolder holder, final int position) {
        // Holders are dispatched by class; a holder of none of these classes is left as created.
        if (holder instanceof OneImageObjectHolder) {
            bindSlot((OneImageObjectHolder) holder, position);

        } else if (holder instanceof TwoImageObjectHolder) {
            bindTwoSlot((TwoImageObjectHolder) holder, position);

        } else if (holder instanceof ThreeImageObjectHolder) {
            bindThreeSlot((ThreeImageObjectHolder) holder, position);

        } else if (holder instanceof FourImageObjectHolder) {
            bindFourSlot((FourImageObjectHolder) holder, position);

        } else if (holder instanceof FiveImageObjectHolder) {
            bindFiveSlot((FiveImageObjectHolder) holder, position);
        }
    }

    /**
     * Создаёт холдер для указанного типа карточки.
     *
     * @param parent   ViewGroup containing the item.
     * @param i - тип View который нужно создать (ordinal из enum CardType)
     * @return холдер, умеющий отображать объект i-го типа
     */
    @Override
    public AbstractImageObjectHolder onCreateViewHolder(ViewGroup parent, int i) {

        // i is the CardType ordinal returned by getItemViewType; each card type gets its own
        // layout and holder class with the current click listener.
        if (i == ProgramActivity.CardType.Slot.ordinal()) {
            View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_provider, parent, false);
            AbstractImageObjectHolder ret = new OneImageObjectHolder(v1);
            ret.setMyClickListener(mListener);
            return ret;

        } else if (i == ProgramActivity.CardType.TwoSlot.ordinal()) {
            View v2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_two_provider, parent, false);
            AbstractImageObjectHolder ret = new TwoImageObjectHolder(v2);
            ret.setMyClickListener(mListener);
            return ret;

        } else if (i == ProgramActivity.CardType.ThreeSlot.ordinal()) {
            View v3 = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_three_provider, parent, false);
            AbstractImageObjectHolder ret = new ThreeImageObjectHolder(v3);
            ret.setMyClickListener(mListener);
            return ret;

        } else if (i == ProgramActivity.CardType.FourSlot.ordinal()) {
            View v4 = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_four_provider, parent, false);
            AbstractImageObjectHolder ret = new FourImageObjectHolder(v4);
            ret.setMyClickListener(mListener);
            return ret;

        } else if (i == ProgramActivity.CardType.FiveSlot.ordinal()) {
            View v5 = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_five_provider, parent, false);
            AbstractImageObjectHolder ret = new FiveImageObjectHolder(v5);
            ret.setMyClickListener(mListener);
            return ret;
        }
        // баннер
        else if (i == ProgramActivity.CardType.BannerAd.ordinal()) {

            // Banner rows get their own layout and no click listener.
            ViewGroup root = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.parallax_banner_ad, parent, false);

            // The fragment reference is weak; if the fragment is already gone, the parallax setup
            // is skipped but the banner holder is still returned.
            Fragment frag = mFragment.get();
            if (frag != null) {
                AppConfiguration.getInstance().setParallaxView(root, frag);
            }
            return new BannerAdObjectHolder(root);
        }

        // Any other view type gets a card_slot layout in a one-slot holder, with no click
        // listener.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_slot, parent, false);
        return new OneImageObjectHolder(v);
    }

    /**
     * Загружает данные в модель.
     *
     */
    public static class DataLoader extends AsyncTask<Catalog, Integer, StationsDataModel> {

        // слабая ссылка, чтобы задача не удерживала адаптер
        public final WeakReference<StationsAdapter> mStationsAdapterWeakReference;

        /**
         * Builds the model off the main thread; the weak reference is checked again in each step.
         */
        public DataLoader(StationsAdapter adapter) {
            this.mStationsAdapterWeakReference = new WeakReference<>(adapter);
        }

        @Override
        public StationsDataModel doInBackground(Catalog... preview) {

            // If the adapter has been collected, no model is built and null is passed on.
            final StationsAdapter adapter = this.mStationsAdapterWeakReference.get();
            if (adapter == null)
                return null;

            // The catalog is stored before the model is built, so bind methods can use it once
            // onPostExecute installs the rows.
            adapter.mCatalog = preview[0];
            // Building the model walks the catalog's station list in order, filling each row
            // before starting the next.
            return new StationsDataModel(adapter.mCatalog, adapter.mProvidersInLine);

        }

        @Override
        public void onPostExecute(StationsDataModel dataModel) {

            final StationsAdapter adapter = this.mStationsAdapterWeakReference.get();
            if (adapter == null)
                return;

            // Runs on the main thread; the new model replaces the old one outright, so a banner
            // added to the previous model is not carried over.
            adapter.mModel = dataModel;
            // A full refresh is needed because row count and row types change together.
            adapter.notifyDataSetChanged();

        }
    }
}
