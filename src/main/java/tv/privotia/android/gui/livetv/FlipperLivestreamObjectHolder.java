/*
 * Holds the views of one live TV flipper card and turns taps into MyClickListener calls. A tap on
 * the card reports an item click, and a tap on the prev or next image reports a prev or next
 * click. Each call carries the holder's adapter position at tap time. The listener is set after
 * construction through setMyClickListener, and taps are dropped while it is null or the holder has
 * no position.
 */
package tv.privotia.android.gui.livetv;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tv.privotia.android.R;

public class FlipperLivestreamObjectHolder extends RecyclerView.ViewHolder {

    public TextView headline;
    public TextView action;
    public TextView description;


    /**
     * Each callback receives only the position and the tapped view, and the implementer decides
     * what it means, for example scrolling one card further.
     */
    public interface MyClickListener {
        void onItemClick(int flipperPosition, View v);
        void onNextClick(int flipperPosition, View v);
        void onPrevClick(int flipperPosition, View v);
    }
    /**
     * While this is null, every handler returns without calling anything.
     */
    public MyClickListener myClickListener;

    public View slotLayout1;
    public CardView slotCard1;
    public ImageView clipImage1;
    public TextView slotTitle;

    public ImageView prevImage;
    public ImageView nextImage;


    public FlipperLivestreamObjectHolder(View itemView) {
        super(itemView);

        // slotCard1, prevImage and nextImage get click listeners below, so the layout must contain
        // those ids or the constructor throws a NullPointerException.
        slotCard1       = (CardView) itemView.findViewById(R.id.slotCard1);
        slotLayout1     = itemView.findViewById(R.id.slotLayout1);
        slotTitle       = (TextView) itemView.findViewById(R.id.slotTitle);
        clipImage1      = (ImageView) itemView.findViewById(R.id.clipImage1);

        prevImage   = (ImageView) itemView.findViewById(R.id.prevImage);
        nextImage   = (ImageView) itemView.findViewById(R.id.nextImage);

        headline    = (TextView) itemView.findViewById(R.id.headlineText);
        action      = (TextView) itemView.findViewById(R.id.actionText);
        description = (TextView) itemView.findViewById(R.id.descriptionText);


        slotCard1.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                int position = getAdapterPosition();
                // -1: no adapter position
                if (myClickListener != null && position != -1) {
                    myClickListener.onItemClick(position, v);
                }
            }
        });

        prevImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // getAdapterPosition returns -1 while the holder has no position in the adapter,
                // for example during removal, and the tap is then ignored.
                int position = getAdapterPosition();
                if (myClickListener != null && position != -1) {
                    myClickListener.onPrevClick(position, v);
                }
            }
        });

        nextImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                if (myClickListener != null && position != -1) {
                    myClickListener.onNextClick(position, v);
                }
            }
        });
    }

    /**
     * LivetvAdapter calls this in onCreateViewHolder, so the listener is in place before the
     * holder is bound.
     */
    public void setMyClickListener(MyClickListener l) {
        myClickListener = l;
    }

}
