/*
 * Base for card-row view holders that keeps one click listener which subclasses call when a card
 * in the row is tapped.
 */
package tv.privotia.android.gui.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class AbstractImageObjectHolder extends RecyclerView.ViewHolder {
    public AbstractImageObjectHolder.MyClickListener myClickListener;

    public interface MyClickListener {
        /**
         * Subclasses pass the adapter position, the 1-based slot number and the tapped view.
         */
        void onItemClick(int i, int i2, View view);
    }

    public AbstractImageObjectHolder(View itemView) {
        super(itemView);
    }

    public void setMyClickListener(MyClickListener listener) {
        this.myClickListener = listener;
    }
}
