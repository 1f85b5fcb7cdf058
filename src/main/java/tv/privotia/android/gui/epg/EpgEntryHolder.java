/*
 * View holder for one programme-guide entry. It looks up its text and image views once. Taps on
 * the whole row go to the click listener inherited from the base holder, together with the row's
 * adapter position.
 */
package tv.privotia.android.gui.epg;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tv.privotia.android.R;
import tv.privotia.android.gui.holder.AbstractImageObjectHolder;

/**
 * Holder of one show (card_epg_entry). description is null when the layout has no such view.
 */
public class EpgEntryHolder extends AbstractImageObjectHolder {
    public TextView time;
    public TextView title;
    public TextView subtitle;
    public TextView description;
    public ImageView image;

    public EpgEntryHolder(View itemView) {
        super(itemView);
        time = (TextView) itemView.findViewById(R.id.time);
        title = (TextView) itemView.findViewById(R.id.title);
        subtitle = (TextView) itemView.findViewById(R.id.subtitle);
        description = (TextView) itemView.findViewById(R.id.description);
        image = (ImageView) itemView.findViewById(R.id.image);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is -1 while the holder has no adapter position, for example
                // after its item was removed. Such taps are dropped instead of being reported for
                // a wrong row.
                int adapterPosition = getAdapterPosition();
                if (myClickListener != null && adapterPosition != -1) {
                    myClickListener.onItemClick(adapterPosition, 1, v);
                }
            }
        });
    }
}
