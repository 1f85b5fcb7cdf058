// Stand-in for Nexage SourceKit MRAID: org.nexage.sourcekit.mraid.MRAIDViewListener.
package org.nexage.sourcekit.mraid;

public interface MRAIDViewListener {

    void mraidViewLoaded(MRAIDView mraidView);

    void mraidViewExpand(MRAIDView mraidView);

    void mraidViewClose(MRAIDView mraidView);

    boolean mraidViewResize(MRAIDView mraidView, int width, int height, int offsetX, int offsetY);
}
