/*
 * Binds a single-slot card row: it finds the card, its layout, image and caption by id, and
 * reports taps on the card to the base listener as slot 1 with the current adapter position.
 */
package tv.privotia.android.gui.holder;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tv.privotia.android.R;

public class OneImageObjectHolder extends AbstractImageObjectHolder {
    public CardView slotCard1;
    /**
     * Typed as a plain View, so any container type works for this slot.
     */
    public View slotLayout1;
    public ImageView slotImage1;
    public TextView textView1;

    public OneImageObjectHolder(View itemView) {
        super(itemView);
        slotCard1 = (CardView) itemView.findViewById(R.id.slotCard1);
        slotLayout1 = (View) itemView.findViewById(R.id.slotLayout1);
        slotImage1 = (ImageView) itemView.findViewById(R.id.slotImage1);
        textView1 = (TextView) itemView.findViewById(R.id.text1);
        slotCard1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int position = getAdapterPosition(); // gets item position
                if (myClickListener != null && position != -1) {
                    myClickListener.onItemClick(position, 1, view);
                }
            }
        });
    }

    /**
     * Does nothing when the layout has no text1 view.
     */
    public void setText1(String text) {
        if (textView1 != null) {
            textView1.setText(text);
        }
    }
}
