/*
 * Captures a view's on-screen rectangle once, at construction. Later moves or resizes of the view
 * do not change it.
 */
package tv.privotia.android.gui.tooltips;

import android.view.View;

/**
 * A view's bounds on screen.
 */
public class Coordinates {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Coordinates(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        left = location[0];
        top = location[1];
        right = left + view.getWidth();
        bottom = top + view.getHeight();
    }
}
