/*
 * Holds the views of one flipper card, found once in the card layout, and turns a click on the
 * card into an item click for the holder's click listener.
 */
package tv.privotia.android.gui.flipper;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tv.privotia.android.R;
import tv.privotia.android.gui.holder.AbstractImageObjectHolder;

public class FlipperSlotObjectHolder extends AbstractImageObjectHolder {
    public CardView slotCard1;
    public View slotLayout1;

    public ImageView slotImage1;

    public TextView headline;
    public TextView action;
    public TextView description;

    public FlipperSlotObjectHolder(View flipperCards) {
        super(flipperCards);

        slotCard1 = (CardView) flipperCards.findViewById(R.id.slotCard1);
        slotLayout1 = flipperCards.findViewById(R.id.slotLayout1);

        slotImage1 = (ImageView) flipperCards.findViewById(R.id.slotImage1);

        headline = (TextView) flipperCards.findViewById(R.id.headlineText);
        action = (TextView) flipperCards.findViewById(R.id.actionText);
        description = (TextView) flipperCards.findViewById(R.id.descriptionText);

        // The click carries the holder's adapter position and the constant 1. It is dropped when
        // no listener is set or the holder has no adapter position, as while it is being removed.
        slotCard1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = getAdapterPosition();
                if (myClickListener != null && pos != RecyclerView.NO_POSITION) {
                    myClickListener.onItemClick(pos, 1, view);
                }
            }
        });
    }
}
