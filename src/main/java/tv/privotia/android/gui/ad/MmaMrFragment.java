/*
 * Shows a display ad of the MMA_MR type, taken from DisplayAdManager, inside a fixed layout. The
 * layout is inflated in every case. When an ad with a view is returned, that view is detached from
 * any previous parent and added, centred, into the layout's topLayout container; otherwise the
 * layout is returned as inflated. The fragment implements MRAIDViewListener, but its callbacks do
 * nothing and the resize callback returns false.
 */
package tv.privotia.android.gui.ad;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import org.nexage.sourcekit.mraid.MRAIDView;
import org.nexage.sourcekit.mraid.MRAIDViewListener;

import tv.privotia.android.R;
import tv.privotia.android.api.ads.DisplayAdManager;

public class MmaMrFragment extends Fragment implements MRAIDViewListener {

    public MmaMrFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = null;
        DisplayAdManager manager = DisplayAdManager.getInstance();
        DisplayAdManager.ShowableAdInfo ad = manager.getAdForFragment(this, DisplayAdManager.Type.MMA_MR);

        // Inflated before the ad check, so a missing ad still yields this layout rather than a
        // separate empty one.
        rootView = inflater.inflate(R.layout.fragment_mma_mr_16_9, container, false);
        if (ad != null && ad.getView() != null) {
            final View adView = ad.getView();

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.topLayout);

            adView.setBackgroundColor(0x00000000); // zero alpha means transparent
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                adView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            // Clearing the container leaves the ad view as its only child.
            layout.removeAllViews();
            // A view can have only one parent and addView throws IllegalStateException otherwise,
            // so the ad view is removed from any earlier container first.
            ViewParent parent = adView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(adView);
            }

            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);

            layout.addView(adView, params);
            adView.requestFocus();
        }

        return rootView;
    }

    @Override
    public void mraidViewExpand(MRAIDView mraidView) {

    }

    @Override
    public void mraidViewLoaded(MRAIDView mraidView) {

    }

    @Override
    public boolean mraidViewResize(MRAIDView mraidView, int width, int height, int offsetX, int offsetY) {
        return false;
    }

    @Override
    public void mraidViewClose(MRAIDView mraidView) {

    }
}
