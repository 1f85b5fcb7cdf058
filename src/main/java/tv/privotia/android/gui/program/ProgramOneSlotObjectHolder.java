/*
 * Looks up the views of a single-image card row once, when the holder is built. It forwards taps
 * on the card to the click listener inherited from the base holder, passing the row position and
 * image index 1.
 */
package tv.privotia.android.gui.program;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tv.privotia.android.R;
import tv.privotia.android.gui.holder.OneImageObjectHolder;

public class ProgramOneSlotObjectHolder extends OneImageObjectHolder {

    public CardView    slotCard1;
    public View        slotLayout1;
    public ImageView   slotImage1;
    public ImageView   downloadState;
    public TextView    text;

    public ProgramOneSlotObjectHolder(View itemView) {
        super(itemView);
        slotCard1 = itemView.findViewById(R.id.slotCard1);
        slotLayout1 = itemView.findViewById(R.id.slotLayout1);
        slotImage1 = itemView.findViewById(R.id.slotImage1);
        downloadState = itemView.findViewById(R.id.downloadState);
        text = itemView.findViewById(R.id.text);

        slotCard1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition returns -1 while the row is being removed or is not yet laid
                // out.
                int position = getAdapterPosition(); // gets item position
                // Clicks in that state, or with no listener set, are dropped, so the listener
                // never receives an invalid index.
                if (myClickListener != null && position != -1) {
                    myClickListener.onItemClick(position, 1, v); // 1 = first image
                }
            }
        });
    }
}
