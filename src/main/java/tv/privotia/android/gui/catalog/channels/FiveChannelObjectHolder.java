/*
 * Holds one RecyclerView row that shows five channel slots, each built from a CardView, a
 * RelativeLayout, an ImageView and a TextView looked up by id in the row's layout. The constructor
 * resolves the views slot by slot and gives each card its own click listener. Every listener runs
 * the same dispatch: it turns the clicked card into a 1-based slot number and passes it, with the
 * row's adapter position and the clicked view, to the click listener inherited from
 * AbstractImageObjectHolder. The public fields are left for the binding code to fill; the holder
 * itself sets no image or text.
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

public class FiveChannelObjectHolder extends AbstractImageObjectHolder {

    /**
     * Taken from the item view at construction so code binding this row can reach a Context
     * through the holder.
     */
    public Context context;
    /**
     * Each slot N, for N from 1 to 5, has the same four fields, and the N in their names is the
     * slot number reported on click.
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
    public CardView slotCard5;
    public RelativeLayout slotLayout5;
    public ImageView slotImage5;
    public TextView text5;

    /**
     * Expects itemView to come from a layout holding all twenty ids used below, with matching view
     * types. A missing id makes findViewById return null, and the following setOnClickListener
     * call then throws NullPointerException; a wrong type fails its cast with ClassCastException.
     */
    public FiveChannelObjectHolder(View itemView) {
        super(itemView);
        this.context = itemView.getContext();
        slotCard1 = (CardView) itemView.findViewById(R.id.slotCard1);
        slotLayout1 = (RelativeLayout) itemView.findViewById(R.id.slotLayout1);
        slotImage1 = (ImageView) itemView.findViewById(R.id.slotImage1);
        text1 = (TextView) itemView.findViewById(R.id.text1);
        // The listener compares v against the fields when a click happens, not now, so its checks
        // against slotCard2 to slotCard5 work even though those fields are still null at this
        // point in the constructor.
        slotCard1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time so the reported position reflects any inserts, removals or
                // moves made since the row was bound.
                int adapterPosition = getAdapterPosition();
                // Drops the click when no listener has been set or when the holder has no valid
                // adapter position, which RecyclerView reports as NO_POSITION.
                if (myClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                    // Maps the clicked card to its slot: a click on slotCard3 in the row at
                    // adapter position 7 calls onItemClick(7, 3, slotCard3). This listener is
                    // attached only to slotCard1, so v is that card here.
                    if (v == slotCard1)
                        myClickListener.onItemClick(adapterPosition, 1, v);
                    else if (v == slotCard2)
                        myClickListener.onItemClick(adapterPosition, 2, v);
                    else if (v == slotCard3)
                        myClickListener.onItemClick(adapterPosition, 3, v);
                    else if (v == slotCard4)
                        myClickListener.onItemClick(adapterPosition, 4, v);
                    else
                        myClickListener.onItemClick(adapterPosition, 5, v);
                }
            }
        });
        // Slot 2 repeats slot 1's lookup and gets an identical listener. The dispatch chain finds
        // the slot from v, so it works on whichever card it is attached to.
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
                    else if (v == slotCard4)
                        myClickListener.onItemClick(adapterPosition, 4, v);
                    else
                        myClickListener.onItemClick(adapterPosition, 5, v);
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
                    else if (v == slotCard4)
                        myClickListener.onItemClick(adapterPosition, 4, v);
                    else
                        myClickListener.onItemClick(adapterPosition, 5, v);
                }
            }
        });
        slotCard4 = (CardView) itemView.findViewById(R.id.slotCard4);
        slotLayout4 = (RelativeLayout) itemView.findViewById(R.id.slotLayout4);
        slotImage4 = (ImageView) itemView.findViewById(R.id.slotImage4);
        text4 = (TextView) itemView.findViewById(R.id.text4);
        slotCard4.setOnClickListener(new View.OnClickListener() {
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
                    else if (v == slotCard4)
                        myClickListener.onItemClick(adapterPosition, 4, v);
                    else
                        myClickListener.onItemClick(adapterPosition, 5, v);
                }
            }
        });
        // slotCard5 has no comparison of its own: it is the final else in every chain. A new slot
        // would need a branch before that else in all five listeners.
        slotCard5 = (CardView) itemView.findViewById(R.id.slotCard5);
        slotLayout5 = (RelativeLayout) itemView.findViewById(R.id.slotLayout5);
        slotImage5 = (ImageView) itemView.findViewById(R.id.slotImage5);
        text5 = (TextView) itemView.findViewById(R.id.text5);
        slotCard5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int adapterPosition = getAdapterPosition();
                // Same guard as slot 1. A click on this card at adapter position 2 falls through
                // the four comparisons and calls onItemClick(2, 5, slotCard5).
                if (myClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                    if (v == slotCard1)
                        myClickListener.onItemClick(adapterPosition, 1, v);
                    else if (v == slotCard2)
                        myClickListener.onItemClick(adapterPosition, 2, v);
                    else if (v == slotCard3)
                        myClickListener.onItemClick(adapterPosition, 3, v);
                    else if (v == slotCard4)
                        myClickListener.onItemClick(adapterPosition, 4, v);
                    else
                        myClickListener.onItemClick(adapterPosition, 5, v);
                }
            }
        });
    }
}
