// Stand-in for Nexage SourceKit MRAID: org.nexage.sourcekit.mraid.MRAIDView.
package org.nexage.sourcekit.mraid;

import android.content.Context;
import android.widget.RelativeLayout;

/** The view of an MRAID ad; the stand-in loads no ads. */
public class MRAIDView extends RelativeLayout {

    public MRAIDView(Context context) {
        super(context);
    }
}
