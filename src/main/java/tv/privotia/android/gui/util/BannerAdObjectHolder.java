package tv.privotia.android.gui.util;

import android.view.View;

import tv.privotia.android.gui.holder.AbstractImageObjectHolder;

/**
 * Holder of the parallax banner line (parallax_banner_ad). The banner view handles its own clicks.
 */
public class BannerAdObjectHolder extends AbstractImageObjectHolder {

    public BannerAdObjectHolder(View itemView) {
        super(itemView);
    }
}
