/*
 * Plain RecyclerView holder that just wraps a view and adds no bindings.
 */
package tv.privotia.android.gui.slot;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class EmptyObjectHolder extends RecyclerView.ViewHolder {
    public EmptyObjectHolder(View itemView) {
        super(itemView);
    }
}
