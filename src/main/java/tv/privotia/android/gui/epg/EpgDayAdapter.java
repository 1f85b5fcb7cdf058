/*
 * Supplies a RecyclerView with one card per show of a single EPG day, using an EpgDayDataModel
 * built in the constructor for the given day date. The count, each row's show and the current-show
 * position all come from that model. The click listener is handed to each holder only when the
 * holder is created, so setClickListener has to be called before the list first lays out its rows.
 */
package tv.privotia.android.gui.epg;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.privotia.android.R;
import tv.privotia.android.api.epg.EpgShow;
import tv.privotia.android.gui.App;
import tv.privotia.android.gui.util.PicassoHelper;

public class EpgDayAdapter extends RecyclerView.Adapter<EpgEntryHolder> {

    /**
     * Built once in the constructor and never replaced; getItemCount and getNowPos guard against
     * null, but onBindViewHolder reads it directly.
     */
    public EpgDayDataModel mModel;

    public EpgEntryHolder.MyClickListener mListener;

    public EpgDayAdapter(String dayDate) {
        mModel = new EpgDayDataModel(dayDate);

    }

    @Override
    public int getItemCount() {
        if (mModel!= null)
            return mModel.getLineCount();
        return 0;
    }

    public int getNowPos() {
        if (mModel != null) {
            return mModel.getNowPos();
        }
        // The -1 matches what the model returns when no show is current, and
        // EpgDayFragment.setItemPosition treats -1 as "leave the scroll position alone".
        return -1;
    }


    @Override
    public int getItemViewType(int position) {
        // Every row uses the same card_epg_entry layout, so a single view type is enough.
        return 0;
    }

    public void setClickListener(EpgEntryHolder.MyClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onBindViewHolder(EpgEntryHolder holder, int position) {
        EpgShow line = mModel.getLine(position);

            holder.time.setText(line.start);
            holder.title.setText(line.title);
            holder.subtitle.setText(line.episodetitle);
            // The holder's description view can be null, so the text is set only when that view
            // was found.
            if (holder.description != null) {
                holder.description.setText(line.description);
            }

            // only load previews that are real urls
            String preview = null;
            // A preview that does not start with "http", for example a relative path, is passed on
            // as null rather than as the raw string.
            if (line.preview != null && line.preview.startsWith("http"))
                preview = line.preview;


            // The application context is used for loading rather than the holder's view context.
            PicassoHelper.loadEpgPreviewInto(App.getInstance().getApplicationContext(),
                    holder.image, 3,
                    preview, false );
    }

    @Override
    public EpgEntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {

                View inflatedView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_epg_entry, parent, false);

                EpgEntryHolder simpleHolder = new EpgEntryHolder(inflatedView);
                // The listener is captured here, so a listener set after a holder exists never
                // reaches that holder.
                simpleHolder.setMyClickListener(mListener);
                return simpleHolder;

    }

}
