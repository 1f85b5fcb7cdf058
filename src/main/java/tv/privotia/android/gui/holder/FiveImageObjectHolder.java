/*
 * Binds a RecyclerView row of five card slots, each with a layout, an image and a caption, and
 * routes taps to the listener held by the base class. The constructor looks up every slot's views
 * by id and attaches a click handler to each card. Each handler turns the tapped card into a slot
 * number and forwards it with the row's current adapter position. The setText methods fill
 * captions afterwards and skip any slot whose text view the layout lacks. Taps are dropped until
 * setMyClickListener has been given a listener.
 */
package tv.privotia.android.gui.holder;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.privotia.android.R;

public class FiveImageObjectHolder extends AbstractImageObjectHolder {
    /**
     * Context of the item view, captured once in the constructor.
     */
    public Context context;

    /**
     * Views for slot 1; slots 2 to 5 repeat the same four fields with matching ids.
     */
    public CardView slotCard1;
    public RelativeLayout slotLayout1;
    public ImageView slotImage1;
    public TextView textView1;

    public CardView slotCard2;
    public RelativeLayout slotLayout2;
    public ImageView slotImage2;
    public TextView textView2;

    public CardView slotCard3;
    public RelativeLayout slotLayout3;
    public ImageView slotImage3;
    public TextView textView3;

    public CardView slotCard4;
    public RelativeLayout slotLayout4;
    public ImageView slotImage4;
    public TextView textView4;

    public CardView slotCard5;
    public RelativeLayout slotLayout5;
    public ImageView slotImage5;
    public TextView textView5;

    /**
     * The layout must contain slotCard1 to slotCard5, because setOnClickListener is called on each
     * card without a null check; the layout, image and text lookups are only stored and may be
     * null.
     */
    public FiveImageObjectHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();
        slotCard1 = (CardView) itemView.findViewById(R.id.slotCard1);
        slotLayout1 = (RelativeLayout) itemView.findViewById(R.id.slotLayout1);
        slotImage1 = (ImageView) itemView.findViewById(R.id.slotImage1);
        textView1 = (TextView) itemView.findViewById(R.id.text1);
        slotCard1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Read at click time, not bind time, so the position stays correct after items
                // move; RecyclerView reports -1 (NO_POSITION) while the holder has no valid
                // position, for example during a pending layout or after removal.
                int position = getAdapterPosition(); // gets item position
                if (myClickListener != null && position != -1) {
                    // The slot is found by identity against the card fields; a tap can only arrive
                    // after the constructor has finished, so slotCard2 to slotCard5 are assigned
                    // by then even though this handler was created before them.
                    if (view == slotCard1) {
                        myClickListener.onItemClick(position, 1, view);
                    } else if (view == slotCard2) {
                        myClickListener.onItemClick(position, 2, view);
                    } else if (view == slotCard3) {
                        myClickListener.onItemClick(position, 3, view);
                    } else if (view == slotCard4) {
                        myClickListener.onItemClick(position, 4, view);
                    } else {
                        // Any view that matches none of cards 1 to 4 is reported as slot 5.
                        myClickListener.onItemClick(position, 5, view);
                    }
                }
            }
        });
        // Slot 2 is wired the same way, and its handler repeats the full chain, so the slot number
        // comes from the view comparison, not from which handler fired.
        slotCard2 = (CardView) itemView.findViewById(R.id.slotCard2);
        slotLayout2 = (RelativeLayout) itemView.findViewById(R.id.slotLayout2);
        slotImage2 = (ImageView) itemView.findViewById(R.id.slotImage2);
        textView2 = (TextView) itemView.findViewById(R.id.text2);
        slotCard2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int position = getAdapterPosition(); // gets item position
                if (myClickListener != null && position != -1) {
                    if (view == slotCard1) {
                        myClickListener.onItemClick(position, 1, view);
                    } else if (view == slotCard2) {
                        myClickListener.onItemClick(position, 2, view);
                    } else if (view == slotCard3) {
                        myClickListener.onItemClick(position, 3, view);
                    } else if (view == slotCard4) {
                        myClickListener.onItemClick(position, 4, view);
                    } else {
                        myClickListener.onItemClick(position, 5, view);
                    }
                }
            }
        });
        slotCard3 = (CardView) itemView.findViewById(R.id.slotCard3);
        slotLayout3 = (RelativeLayout) itemView.findViewById(R.id.slotLayout3);
        slotImage3 = (ImageView) itemView.findViewById(R.id.slotImage3);
        textView3 = (TextView) itemView.findViewById(R.id.text3);
        slotCard3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int position = getAdapterPosition(); // gets item position
                if (myClickListener != null && position != -1) {
                    // A tap on slotCard3 fails the first two tests and calls onItemClick(position,
                    // 3, view).
                    if (view == slotCard1) {
                        myClickListener.onItemClick(position, 1, view);
                    } else if (view == slotCard2) {
                        myClickListener.onItemClick(position, 2, view);
                    } else if (view == slotCard3) {
                        myClickListener.onItemClick(position, 3, view);
                    } else if (view == slotCard4) {
                        myClickListener.onItemClick(position, 4, view);
                    } else {
                        myClickListener.onItemClick(position, 5, view);
                    }
                }
            }
        });
        slotCard4 = (CardView) itemView.findViewById(R.id.slotCard4);
        slotLayout4 = (RelativeLayout) itemView.findViewById(R.id.slotLayout4);
        slotImage4 = (ImageView) itemView.findViewById(R.id.slotImage4);
        textView4 = (TextView) itemView.findViewById(R.id.text4);
        slotCard4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int position = getAdapterPosition(); // gets item position
                if (myClickListener != null && position != -1) {
                    if (view == slotCard1) {
                        myClickListener.onItemClick(position, 1, view);
                    } else if (view == slotCard2) {
                        myClickListener.onItemClick(position, 2, view);
                    } else if (view == slotCard3) {
                        myClickListener.onItemClick(position, 3, view);
                    } else if (view == slotCard4) {
                        myClickListener.onItemClick(position, 4, view);
                    } else {
                        myClickListener.onItemClick(position, 5, view);
                    }
                }
            }
        });
        slotCard5 = (CardView) itemView.findViewById(R.id.slotCard5);
        slotLayout5 = (RelativeLayout) itemView.findViewById(R.id.slotLayout5);
        slotImage5 = (ImageView) itemView.findViewById(R.id.slotImage5);
        textView5 = (TextView) itemView.findViewById(R.id.text5);
        slotCard5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int position = getAdapterPosition(); // gets item position
                if (myClickListener != null && position != -1) {
                    if (view == slotCard1) {
                        myClickListener.onItemClick(position, 1, view);
                    } else if (view == slotCard2) {
                        myClickListener.onItemClick(position, 2, view);
                    } else if (view == slotCard3) {
                        myClickListener.onItemClick(position, 3, view);
                    } else if (view == slotCard4) {
                        myClickListener.onItemClick(position, 4, view);
                    } else {
                        myClickListener.onItemClick(position, 5, view);
                    }
                }
            }
        });
    }

    /**
     * A text view missing from the layout is null, and the call then does nothing instead of
     * throwing; the text itself is passed straight to setText.
     */
    public void setText1(String text) {
        if (textView1 != null) {
            textView1.setText(text);
        }
    }

    public void setText2(String text) {
        if (textView2 != null) {
            textView2.setText(text);
        }
    }

    public void setText3(String text) {
        if (textView3 != null) {
            textView3.setText(text);
        }
    }

    public void setText4(String text) {
        if (textView4 != null) {
            textView4.setText(text);
        }
    }

    /**
     * Same null-tolerant rule for the fifth caption.
     */
    public void setText5(String text) {
        if (textView5 != null) {
            textView5.setText(text);
        }
    }
}
