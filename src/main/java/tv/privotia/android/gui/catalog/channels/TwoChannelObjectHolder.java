/*
 * Holds a two-slot channel row for a RecyclerView. The constructor finds each slot's card, layout,
 * image and text view by id and attaches a listener that reports a click with the row's adapter
 * position, slot number 1 or 2, and the clicked view to the click listener inherited from
 * AbstractImageObjectHolder.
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

public class TwoChannelObjectHolder extends AbstractImageObjectHolder {

    /**
     * Taken from the item view so code binding this row can reach a Context without another
     * lookup.
     */
    public Context context;
    public CardView slotCard1;
    public RelativeLayout slotLayout1;
    public ImageView slotImage1;
    public TextView text1;
    public CardView slotCard2;
    public RelativeLayout slotLayout2;
    public ImageView slotImage2;
    public TextView text2;

    public TwoChannelObjectHolder(View itemView) {
        super(itemView);
        this.context = itemView.getContext();
        slotCard1 = (CardView) itemView.findViewById(R.id.slotCard1);
        slotLayout1 = (RelativeLayout) itemView.findViewById(R.id.slotLayout1);
        slotImage1 = (ImageView) itemView.findViewById(R.id.slotImage1);
        text1 = (TextView) itemView.findViewById(R.id.text1);
        // Attached before slotCard2 is looked up, but the listener compares fields only when
        // clicked, by which time both cards are set.
        slotCard1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int adapterPosition = getAdapterPosition();
                // A missing listener or a NO_POSITION holder means the click is dropped.
                if (myClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                    // Two-way dispatch: slotCard2 lands in the else, so clicking it in the row at
                    // adapter position 0 calls onItemClick(0, 2, slotCard2).
                    if (v == slotCard1)
                        myClickListener.onItemClick(adapterPosition, 1, v);
                    else
                        myClickListener.onItemClick(adapterPosition, 2, v);
                }
            }
        });
        // The layout must also define these four ids with matching types, or the lookup, cast or
        // listener call fails.
        slotCard2 = (CardView) itemView.findViewById(R.id.slotCard2);
        slotLayout2 = (RelativeLayout) itemView.findViewById(R.id.slotLayout2);
        slotImage2 = (ImageView) itemView.findViewById(R.id.slotImage2);
        text2 = (TextView) itemView.findViewById(R.id.text2);
        slotCard2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int adapterPosition = getAdapterPosition();
                if (myClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                    if (v == slotCard1)
                        myClickListener.onItemClick(adapterPosition, 1, v);
                    else
                        myClickListener.onItemClick(adapterPosition, 2, v);
                }
            }
        });
    }

}
