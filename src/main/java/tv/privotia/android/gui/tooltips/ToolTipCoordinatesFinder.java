/*
 * Computes the screen position of a tip's top-left corner. It measures the tip, reads the screen
 * bounds of the anchor and the root, chooses x and y from the position and alignment, adds the x
 * offset, and finally clamps x into the root.
 */
package tv.privotia.android.gui.tooltips;

import android.graphics.Point;
import android.view.View;

/**
 * Screen position of a tip's top left corner next to its anchor.
 */
public class ToolTipCoordinatesFinder {

    /**
     * The tip is measured here, since it has not been laid out yet. It is kept inside the root
     * view horizontally.
     */
    public static Point getCoordinates(View tipView, ToolTip toolTip) {
        tipView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int tipWidth = tipView.getMeasuredWidth();
        int tipHeight = tipView.getMeasuredHeight();
        Coordinates anchor = new Coordinates(toolTip.getAnchorView());
        Coordinates root = new Coordinates(toolTip.getRootView());

        Point point = new Point();
        switch (toolTip.getPosition()) {
            case ToolTip.POSITION_LEFT_TO:
                point.x = anchor.left - tipWidth;
                // This centres the tip vertically on the anchor, e.g. anchor top 100, anchor
                // height 50 and tip height 30 give y = 100 + (50 - 30) / 2 = 110.
                point.y = anchor.top + (anchor.bottom - anchor.top - tipHeight) / 2;
                break;
            case ToolTip.POSITION_RIGHT_TO:
                point.x = anchor.right;
                point.y = anchor.top + (anchor.bottom - anchor.top - tipHeight) / 2;
                break;
            default:
                if (toolTip.getAlign() == ToolTip.ALIGN_LEFT) {
                    point.x = anchor.left;
                } else if (toolTip.getAlign() == ToolTip.ALIGN_RIGHT) {
                    point.x = anchor.right - tipWidth;
                } else {
                    point.x = anchor.left + (anchor.right - anchor.left - tipWidth) / 2;
                }
                // Every position other than POSITION_BELOW, including POSITION_ABOVE, puts the
                // tip's bottom edge at the anchor's top.
                point.y = toolTip.getPosition() == ToolTip.POSITION_BELOW ? anchor.bottom : anchor.top - tipHeight;
                break;
        }
        point.x += toolTip.getOffsetX();
        // Only x is clamped; y can go outside the root. If the tip is wider than the root, max is
        // applied last, so the tip starts at root.left.
        point.x = Math.max(root.left, Math.min(point.x, root.right - tipWidth));
        return point;
    }
}
