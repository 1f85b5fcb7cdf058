/*
 * Replaces the default fling of a horizontal linear list with a smooth scroll that centers either
 * the first or the last visible item. After scrolling stops it re-centers only when one of those
 * two items sits clearly off the middle. Both paths measure the same two views and compute the
 * offset that would center each. The layout manager is cast to LinearLayoutManager without a
 * check, so it must be one.
 */
package tv.privotia.android.gui.flipper;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SnappyRecyclerView extends RecyclerView {

    public SnappyRecyclerView(Context context) {
        super(context);
    }

    public SnappyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SnappyRecyclerView(Context context, AttributeSet attrs,
                      int defaultStyle) {
        super(context, attrs, defaultStyle);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        LinearLayoutManager lm = (LinearLayoutManager) getLayoutManager();
        int totalWidth = getWidth();
        // Last and first visible items
        View view1 = lm.findViewByPosition(lm.findLastVisibleItemPosition());
        View view2 = lm.findViewByPosition(lm.findFirstVisibleItemPosition());

        // If either view is not laid out, the fling is refused and no scroll starts.
        if (view1 == null || view2 == null)
            return false;

        // leftDelta scrolls the last visible item to the center and -rightDelta the first.
        // Example: width 1000 and cards 800 wide give expected left 100 and expected right 900; a
        // last card at left 700 gives leftDelta 600.
        int expectedLeftView1 = (totalWidth - view1.getWidth()) / 2;
        int expectedRightView2 = (totalWidth - view2.getWidth()) / 2 + view2.getWidth();

        int leftView1 = view1.getLeft();
        int rightView2 = view2.getRight();

        int leftDelta = leftView1 - expectedLeftView1;
        int rightDelta = expectedRightView2 - rightView2;

        // Fling
        if (Math.abs(velocityX) < 1000) {
            // Scroll carefully
            if (leftView1 > totalWidth / 2) {
                // Below 1000 px/s the target follows where the views sit. If the last card starts
                // right of center, the first card fills most of the screen and is centered.
                smoothScrollBy(-rightDelta, 0);
            }

            else if (rightView2 < totalWidth / 2) {
                // The first card ends left of center, so the last card is centered.
                smoothScrollBy(leftDelta, 0);
            }

            else if (velocityX > 0) {
                // With both cards across the middle, a positive velocity centers the first card
                // and a negative one the last.
                smoothScrollBy(-rightDelta, 0);
            }

            else {
                smoothScrollBy(leftDelta, 0);
            }
        }
        else {
            // Scroll roughly
            if (velocityX > 0) {
                // From 1000 px/s on only the direction counts: a positive velocity centers the
                // last card, a negative one the first.
                smoothScrollBy(leftDelta, 0);
            }
            else {
                smoothScrollBy(-rightDelta, 0);
            }
        }

        // Returning true without calling super keeps the default fling from running.
        return true;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);

        // Once scrolling settles, only a last card that starts past the middle or a first card
        // that ends before it is corrected; otherwise the views stay where they stopped.
        if (state == SCROLL_STATE_IDLE) {
            LinearLayoutManager lm = (LinearLayoutManager) getLayoutManager();
            int totalWidth = getWidth();
            // Last and first visible items
            View view1 = lm.findViewByPosition(lm.findLastVisibleItemPosition());
            View view2 = lm.findViewByPosition(lm.findFirstVisibleItemPosition());

            if (view1 == null || view2 == null)
                return;

            int expectedLeftView1 = (totalWidth - view1.getWidth()) / 2;
            int expectedRightView2 = (totalWidth - view2.getWidth()) / 2 + view2.getWidth();

            int leftView1 = view1.getLeft();
            int rightView2 = view2.getRight();

            int leftDelta = leftView1 - expectedLeftView1;
            int rightDelta = expectedRightView2 - rightView2;

            if (leftView1 > totalWidth / 2) {
                smoothScrollBy(-rightDelta, 0);
            }

            else if (rightView2 < totalWidth / 2) {
                smoothScrollBy(leftDelta, 0);
            }
        }
    }
}
