/*
 * Caches the child views of one clip row in a RecyclerView and turns taps on the row, its
 * context-menu icon, download button and delete button into calls on a MyClickListener. The
 * listener is held weakly and set after construction through setMyClickListener; until then, or
 * once it has been collected, every tap is ignored. Each handler reads the adapter position at tap
 * time, so the index reported reflects the current list, not the position at bind time.
 */
package tv.privotia.android.gui.util;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import tv.privotia.android.R;

@SuppressWarnings("unused")
public class ClipObjectHolder extends RecyclerView.ViewHolder {

    public LinearLayout clipLayout;
    public ImageView clipImage;
    public ImageView clipDownloadButton;
    public ImageView clipDeleteButton;
    public ImageView clipContextMenu;
    public ImageView clipBookmark;
    public TextView clipTitle;
    public TextView clipTime;
    public TextView clipState;

    /**
     * Weak so that a holder kept by the RecyclerView pool does not keep the listener alive; null
     * until setMyClickListener is called.
     */
    public WeakReference<MyClickListener> myClickListener;

    public View positionBack;
    public View positionFront;
    public LinearLayout positionLayout;
    public View positionDummy;

    public ClipObjectHolder(View itemView) {
        super(itemView);

        // clipLayout must exist in the inflated layout because its click listener is attached
        // without a null check, while the menu, download and delete icons are optional.
        this.clipLayout = (LinearLayout)itemView.findViewById(R.id.clipLayout);
        this.clipImage = (ImageView)itemView.findViewById(R.id.clipImage);
        this.clipContextMenu = (ImageView)itemView.findViewById(R.id.clipContextMenu);
        this.clipDownloadButton = (ImageView)itemView.findViewById(R.id.clipDownloadButton);
        this.clipDeleteButton = (ImageView) itemView.findViewById(R.id.clipDeleteButton);
        this.clipBookmark = (ImageView)itemView.findViewById(R.id.clipBookmark);
        this.clipTitle = (TextView)itemView.findViewById(R.id.clipTitle);
        this.clipTime = (TextView)itemView.findViewById(R.id.clipTime);
        this.clipState= (TextView)itemView.findViewById(R.id.clipState);

        this.positionBack = itemView.findViewById(R.id.positionBack);
        this.positionFront = itemView.findViewById(R.id.positionFront);

        this.positionLayout = (LinearLayout)itemView.findViewById(R.id.positionLayout);
        this.positionDummy = itemView.findViewById(R.id.positionDummy);

        clipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // NO_POSITION is returned when the item has been removed or the data changed and
                // layout is pending; such taps are dropped rather than reported with a stale
                // index.
                int position = getAdapterPosition(); // gets item position
                if (myClickListener == null || myClickListener.get() == null || position == RecyclerView.NO_POSITION) {
                    return;
                }
                // The index argument is always 1 for a tap on the row body.
                myClickListener.get().onItemClick(position, 1, v);
            }
        });

        if ( clipContextMenu != null )
        clipContextMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int position = getAdapterPosition(); // gets item position
                if ( myClickListener == null || myClickListener.get() == null || position == RecyclerView.NO_POSITION) {
                    return;
                }
                // Passes the whole row view rather than the tapped icon, and no position, so the
                // receiver must recover the item from that view; the position is checked only to
                // drop taps on a detached row.
                myClickListener.get().onItemMenuClick(ClipObjectHolder.this.itemView);
            }
        });

        if ( clipDownloadButton != null )
        clipDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int position = getAdapterPosition(); // gets item position
                if ( myClickListener == null || myClickListener.get() == null || position == RecyclerView.NO_POSITION) {
                    return;
                }
                myClickListener.get().onDownloadButtonClick(position);
            }
        });

        if ( clipDeleteButton != null )
            clipDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int position = getAdapterPosition(); // gets item position
                    if ( myClickListener == null || myClickListener.get() == null || position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    myClickListener.get().onDeleteButtonClick(position);
                }
            });
    }

    // Interface to delegate the click.
    public interface MyClickListener {
        void onItemClick(int position, int index, View v);
        void onItemMenuClick(View v);
        void onDownloadButtonClick(int position);
        void onDeleteButtonClick(int position);
    }

    /**
     * called by the created clipViewHolder.
     * @param myClickListener The clickListener
     */
    public void setMyClickListener(MyClickListener myClickListener) {
        // Wraps a new reference on each call, replacing the previous listener.
        this.myClickListener = new WeakReference<>(myClickListener);
    }


}
