/*
 * Holds a RecyclerView row with four channel slots, each a CardView wrapping a RelativeLayout, an
 * ImageView and a TextView, all found by id in the row's layout. The constructor wires the slots
 * in order and gives each card a listener with the same dispatch chain. That chain turns the
 * clicked card into a slot number from 1 to 4 and reports it, with the row's adapter position and
 * the view, through the click listener inherited from AbstractImageObjectHolder. Binding code
 * fills the public view fields; the holder only routes clicks.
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

public class FourChannelObjectHolder extends AbstractImageObjectHolder {

    /**
     * Copied from the item view so callers binding this row can get a Context from the holder.
     */
    public Context context;
    /**
     * Fields come in groups of four per slot, and the digit in each name is the slot number passed
     * to onItemClick.
     */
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
    public CardView slotCard4;
    public RelativeLayout slotLayout4;
    public ImageView slotImage4;
    public TextView text4;

    /**
     * The row layout must contain all sixteen ids below with the cast types. Without them,
     * findViewById yields null and the setOnClickListener call throws, or the cast throws
     * ClassCastException.
     */
    public FourChannelObjectHolder(View itemView) {
        super(itemView);
        this.context = itemView.getContext();
        slotCard1 = (CardView) itemView.findViewById(R.id.slotCard1);
        slotLayout1 = (RelativeLayout) itemView.findViewById(R.id.slotLayout1);
        slotImage1 = (ImageView) itemView.findViewById(R.id.slotImage1);
        text1 = (TextView) itemView.findViewById(R.id.text1);
        // Registered while slotCard2 to slotCard4 are still unassigned. This is harmless because
        // the comparisons read the fields only when a click arrives.
        slotCard1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taken at click time, so items shifted after binding still report their current
                // position.
                int adapterPosition = getAdapterPosition();
                // A null listener or a position of RecyclerView.NO_POSITION means there is nowhere
                // valid to report the click, so it is ignored.
                if (myClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                    // Compares v by identity against each card in turn. Clicking slotCard2 in the
                    // row at adapter position 4 calls onItemClick(4, 2, slotCard2).
                    if (v == slotCard1)
                        myClickListener.onItemClick(adapterPosition, 1, v);
                    else if (v == slotCard2)
                        myClickListener.onItemClick(adapterPosition, 2, v);
                    else if (v == slotCard3)
                        myClickListener.onItemClick(adapterPosition, 3, v);
                    else
                        myClickListener.onItemClick(adapterPosition, 4, v);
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
                    else if (v == slotCard3)
                        myClickListener.onItemClick(adapterPosition, 3, v);
                    else
                        myClickListener.onItemClick(adapterPosition, 4, v);
                }
            }
        });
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
                    else if (v == slotCard3)
                        myClickListener.onItemClick(adapterPosition, 3, v);
                    else
                        myClickListener.onItemClick(adapterPosition, 4, v);
                }
            }
        });
        // slotCard4 is caught by the trailing else in every chain rather than by its own
        // comparison.
        slotCard4 = (CardView) itemView.findViewById(R.id.slotCard4);
        slotLayout4 = (RelativeLayout) itemView.findViewById(R.id.slotLayout4);
        slotImage4 = (ImageView) itemView.findViewById(R.id.slotImage4);
        text4 = (TextView) itemView.findViewById(R.id.text4);
        slotCard4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int adapterPosition = getAdapterPosition();
                if (myClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                    // At adapter position 9, a click on this card misses the first three
                    // comparisons and calls onItemClick(9, 4, slotCard4).
                    if (v == slotCard1)
                        myClickListener.onItemClick(adapterPosition, 1, v);
                    else if (v == slotCard2)
                        myClickListener.onItemClick(adapterPosition, 2, v);
                    else if (v == slotCard3)
                        myClickListener.onItemClick(adapterPosition, 3, v);
                    else
                        myClickListener.onItemClick(adapterPosition, 4, v);
                }
            }
        });
    }
}
