/*
 * Binds a single-slot RecyclerView row. The constructor looks up one card, layout, image and text
 * view by id and forwards clicks on the card, with the row's adapter position and a slot number,
 * to the click listener inherited from AbstractImageObjectHolder.
 */
package tv.privotia.android.gui.catalog.channels;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.privotia.android.R;
import tv.privotia.android.gui.holder.AbstractImageObjectHolder;

public class OneChannelObjectHolder extends AbstractImageObjectHolder {

    public Context context;
    public CardView slotCard1;
    public RelativeLayout slotLayout1;
    public ImageView slotImage1;
    public TextView text1;

    public OneChannelObjectHolder(View itemView) {
        super(itemView);
        this.context = itemView.getContext();
        slotCard1 = (CardView) itemView.findViewById(R.id.slotCard1);
        slotLayout1 = (RelativeLayout) itemView.findViewById(R.id.slotLayout1);
        slotImage1 = (ImageView) itemView.findViewById(R.id.slotImage1);
        text1 = (TextView) itemView.findViewById(R.id.text1);
        slotCard1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read when the click happens. A null listener or NO_POSITION drops the click.
                int adapterPosition = getAdapterPosition();
                if (myClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                    // Only slotCard1 gets this listener, so v is always that card and clicks
                    // report slot 1.
                    if (v == slotCard1)
                        myClickListener.onItemClick(adapterPosition, 1, v);
                    else
                        myClickListener.onItemClick(adapterPosition, 2, v);
                }
            }
        });
    }

}
