/*
 * A RecyclerView holder that keeps the view it is given and adds no fields or binding of its own.
 */
package tv.privotia.android.gui.slot;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ClipAdObjectHolder extends RecyclerView.ViewHolder {
    public ClipAdObjectHolder(View view) {
        super(view);
    }
}
