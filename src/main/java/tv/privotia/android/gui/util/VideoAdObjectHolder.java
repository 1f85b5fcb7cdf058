/*
 * List item holder for a video ad that forwards clicks on the whole item, with its adapter
 * position, to the click listener inherited from its superclass.
 */
package tv.privotia.android.gui.util;

import android.view.View;

import tv.privotia.android.gui.holder.AbstractImageObjectHolder;

public class VideoAdObjectHolder extends AbstractImageObjectHolder {

    public VideoAdObjectHolder(View itemView) {
        super(itemView);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int adapterPosition =  getAdapterPosition();
                // -1 means the holder is not bound to an adapter position
                if(myClickListener != null && adapterPosition != -1 ) {
                    // Clicks are dropped when no listener is set or the holder has no bound
                    // position.
                    myClickListener.onItemClick(getAdapterPosition(), 1, v);
                }
            }
        });
    }
}
