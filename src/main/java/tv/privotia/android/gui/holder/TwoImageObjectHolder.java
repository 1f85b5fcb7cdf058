/*
 * Binds a row that holds two image slots in a RecyclerView. The constructor looks up each slot's
 * card, layout, image and text view once. It then reports card taps to the inherited
 * myClickListener as the current adapter position plus a slot index of 1 or 2. The text setters
 * skip a missing text view, so layouts without the text ids still bind.
 */
package tv.privotia.android.gui.holder;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.privotia.android.R;

public class TwoImageObjectHolder extends AbstractImageObjectHolder {

    public Context context;
    public CardView slotCard1;
    public ImageView slotImage1;
    public RelativeLayout slotLayout1;
    public TextView textView1;

    public CardView slotCard2;
    public ImageView slotImage2;
    public RelativeLayout slotLayout2;
    public TextView textView2;

    public TwoImageObjectHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();

        slotCard1    = (CardView)itemView.findViewById(R.id.slotCard1);
        slotLayout1  =(RelativeLayout)itemView.findViewById(R.id.slotLayout1);
        slotImage1   = (ImageView) itemView.findViewById(R.id.slotImage1);
        textView1   = (TextView) itemView.findViewById(R.id.text1);
        slotCard1.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                // The position is read when the tap happens, not when the row was bound, so a
                // recycled holder reports the row it shows now.
                int position = getAdapterPosition();
                // -1: no adapter position
                if (myClickListener != null && position != -1) {
                    // The tapped view picks the slot index: slotCard1 gives 1 and any other view
                    // gives 2.
                    if ( v == slotCard1 ) {
                        myClickListener.onItemClick(position, 1, v);
                    }
                    else {
                        myClickListener.onItemClick(position, 2, v);
                    }
                }
            }
        });

        slotCard2    = (CardView)itemView.findViewById(R.id.slotCard2);
        slotLayout2  =(RelativeLayout)itemView.findViewById(R.id.slotLayout2);
        slotImage2   = (ImageView) itemView.findViewById(R.id.slotImage2);
        textView2   = (TextView) itemView.findViewById(R.id.text2);
        slotCard2.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                int position = getAdapterPosition();
                if (myClickListener != null && position != -1) {
                    // This listener is attached to slotCard2, so v is slotCard2 here and the
                    // comparison always ends on index 2.
                    if ( v == slotCard1 ) {
                        myClickListener.onItemClick(position, 1, v);
                    }
                    else {
                        myClickListener.onItemClick(position, 2, v);
                    }
                }
            }
        });
    }


    public void setText1(String text) {
        // findViewById gives null when the inflated layout has no text1 id, so the setter does
        // nothing rather than throw.
        if (textView1 != null ) {
            textView1.setText(text);
        }
    }

    public void setText2(String text) {
        if (textView2 != null ) {
            textView2.setText(text);
        }
    }

}
