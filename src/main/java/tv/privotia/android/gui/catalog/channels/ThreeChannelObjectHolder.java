/*
 * Holds a three-slot channel row for a RecyclerView, each slot being a CardView, a RelativeLayout,
 * an ImageView and a TextView found by id. The constructor wires the slots in order and gives each
 * card the same listener body. That body maps the clicked card to slot 1, 2 or 3 and reports it,
 * with the row's adapter position and the view, to the click listener inherited from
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

public class ThreeChannelObjectHolder extends AbstractImageObjectHolder {

    /**
     * Taken from the item view so binding code can reach a Context through this holder.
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
    public CardView slotCard3;
    public RelativeLayout slotLayout3;
    public ImageView slotImage3;
    public TextView text3;

    /**
     * Needs a layout containing all twelve ids with the cast view types. A missing card id leaves
     * a null field, and calling setOnClickListener on it throws NullPointerException.
     */
    public ThreeChannelObjectHolder(View itemView) {
        super(itemView);
        this.context = itemView.getContext();
        slotCard1 = (CardView) itemView.findViewById(R.id.slotCard1);
        slotLayout1 = (RelativeLayout) itemView.findViewById(R.id.slotLayout1);
        slotImage1 = (ImageView) itemView.findViewById(R.id.slotImage1);
        text1 = (TextView) itemView.findViewById(R.id.text1);
        // The comparison against slotCard2 runs only on click, by which time the constructor has
        // assigned every card field.
        slotCard1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fetched per click, so the reported position stays correct after items move.
                int adapterPosition = getAdapterPosition();
                // Ignores clicks when no listener is set or the holder reports NO_POSITION.
                if (myClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                    // Clicking slotCard2 in the row at adapter position 5 calls onItemClick(5, 2,
                    // slotCard2). slotCard3 is handled by the final else.
                    if (v == slotCard1)
                        myClickListener.onItemClick(adapterPosition, 1, v);
                    else if (v == slotCard2)
                        myClickListener.onItemClick(adapterPosition, 2, v);
                    else
                        myClickListener.onItemClick(adapterPosition, 3, v);
                }
            }
        });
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
                    else if (v == slotCard2)
                        myClickListener.onItemClick(adapterPosition, 2, v);
                    else
                        myClickListener.onItemClick(adapterPosition, 3, v);
                }
            }
        });
        // The third slot follows the same pattern and is reported as slot 3 through the else
        // branch.
        slotCard3 = (CardView) itemView.findViewById(R.id.slotCard3);
        slotLayout3 = (RelativeLayout) itemView.findViewById(R.id.slotLayout3);
        slotImage3 = (ImageView) itemView.findViewById(R.id.slotImage3);
        text3 = (TextView) itemView.findViewById(R.id.text3);
        slotCard3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int adapterPosition = getAdapterPosition();
                if (myClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                    if (v == slotCard1)
                        myClickListener.onItemClick(adapterPosition, 1, v);
                    else if (v == slotCard2)
                        myClickListener.onItemClick(adapterPosition, 2, v);
                    else
                        myClickListener.onItemClick(adapterPosition, 3, v);
                }
            }
        });
    }
}
