/*
 * Holds the views of a card_flipper_clip card and forwards a tap anywhere on the card to the click
 * listener, passing the holder's current adapter position and action 1.
 */
package tv.privotia.android.gui.flipper;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import tv.privotia.android.R;
import tv.privotia.android.gui.holder.AbstractImageObjectHolder;

public class FlipperClipObjectHolder extends AbstractImageObjectHolder {

    /**
     * Every view except slotCard1 may be absent from the layout; FlipperAdapter null-checks them
     * before use.
     */
    public ImageView clipImage1;
    public CardView slotCard1;
    public View slotLayout1;
    public TextView slotTitle;

    public TextView headline;
    public TextView action;
    public TextView description;

    public FlipperClipObjectHolder(View v) {
        super(v);

        // slotCard1 must exist in the inflated layout, because the click listener is attached to
        // it below.
        slotCard1 = (CardView)v.findViewById(R.id.slotCard1);
        slotLayout1 = v.findViewById(R.id.slotLayout1);
        slotTitle = (TextView)v.findViewById(R.id.slotTitle);

        clipImage1 = (ImageView) v.findViewById(R.id.clipImage1);
        headline = (TextView) v.findViewById(R.id.headlineText);
        action = (TextView) v.findViewById(R.id.actionText);
        description = (TextView) v.findViewById(R.id.descriptionText);

        // complete item
        slotCard1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, so rows inserted or removed since binding
                // are taken into account; -1 means the holder is no longer in the adapter, and the
                // tap is then dropped.
                int pos = getAdapterPosition();
                if (myClickListener != null && pos != AdapterView.INVALID_POSITION)
                    myClickListener.onItemClick(pos, 1, view);
            }
        });

    }



}
