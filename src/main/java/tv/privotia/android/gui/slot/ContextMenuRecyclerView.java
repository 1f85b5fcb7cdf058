/*
 * RecyclerView that supplies a RecyclerContextMenuInfo holding a child's adapter position and item
 * id whenever a context menu is requested for that child. Fragments read it back from
 * getContextMenuInfo or MenuItem.getMenuInfo in onCreateContextMenu and onContextItemSelected to
 * know which row the menu is for.
 */
package tv.privotia.android.gui.slot;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

import java.lang.ref.WeakReference;

public class ContextMenuRecyclerView extends RecyclerView {
    /**
     * Immutable pair of adapter position and adapter item id for the row whose menu is open.
     */
    public static class RecyclerContextMenuInfo implements ContextMenu.ContextMenuInfo {
        public RecyclerContextMenuInfo(int position, long id) {
            this.position = position;
            this.id = id;
        }
        public final int position;
        public final long id;
    }

    public ContextMenuRecyclerView(Context context) {
        super(context);
    }

    public ContextMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContextMenuRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Held weakly; the most recent info is also kept strongly below so the menu being built sees it.
     */
    public WeakReference<RecyclerContextMenuInfo> mContextMenuInfo = new WeakReference<>(null);

    private RecyclerContextMenuInfo mLastContextMenuInfo;

    @Override
    public ContextMenu.ContextMenuInfo getContextMenuInfo() {
        // Returns null until a menu has been requested for a child with a valid position.
        return mContextMenuInfo.get();
    }

    @Override
    public boolean showContextMenuForChild(View child) {
        final int position = getChildAdapterPosition(child);
        // Children without an adapter position, such as rows being removed, get no menu and false
        // is returned; otherwise the info is stored before the superclass builds the menu, which
        // then reads it.
        if (position >= 0) {
            final long id = getAdapter().getItemId(position);
            mLastContextMenuInfo = new RecyclerContextMenuInfo(position, id);
            mContextMenuInfo = new WeakReference<>(
                    mLastContextMenuInfo
            );
            return super.showContextMenuForChild(child);
        }
        return false;
    }
}
