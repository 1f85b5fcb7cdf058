package tv.privotia.android.gui.tooltips;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * Gives a tip its rounded background in the tip's background colour.
 */
public class ToolTipBackgroundConstructor {

    public static void setBackground(View tipView, ToolTip toolTip) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(toolTip.getBackgroundColor());
        background.setCornerRadius(8 * tipView.getResources().getDisplayMetrics().density);
        tipView.setBackground(background);
    }
}
