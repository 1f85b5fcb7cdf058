/*
 * Builds the view for a sponsorship ad slot. It asks SponsorShipAdManager for an ad of the
 * app-sponsorship or branded-channel type for this fragment. It then picks one of four layouts,
 * based on whether the ad is responsive and whether the NO_PADDING argument is true. The ad's own
 * view is moved into that layout's topLayout container and centred. When no ad or no ad view comes
 * back, an empty layout is inflated instead, and the manager is told afterwards on the UI thread
 * that the sponsorship could not be shown.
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

import java.util.ArrayList;

import tv.privotia.android.R;
import tv.privotia.android.api.ads.sponsorship.SponsorShipAdManager;

public class MMA4to3Fragment extends Fragment {
    /**
     * Argument key read in onCreateView: true selects the no-padding layout variants, while
     * missing arguments or a missing key count as false.
     */
    public static String NO_PADDING = "MMA4to3Fragment_NO_PADDING";

    public MMA4to3Fragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        // Both accepted sponsorship types go to the manager in one list, so one request covers
        // either kind.
        ArrayList<SponsorShipAdManager.Type> list = new ArrayList<SponsorShipAdManager.Type>();
        list.add(SponsorShipAdManager.Type.AppSponsorShip);
        list.add(SponsorShipAdManager.Type.BrandedChannel);
        SponsorShipAdManager.ShowableSponsorShipInfo ad = SponsorShipAdManager.getInstance().getAdForFragment(this, list);
        if (ad != null && ad.getView() != null) {
            final View adView = ad.getView();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            boolean noPadding = false;
            if (getArguments() != null) {
                noPadding = getArguments().getBoolean(NO_PADDING, false);
            }

            if (ad.isResponsive) {
                if (noPadding) {
                    view = inflater.inflate(R.layout.fragment_mma4to3_responsive_no_padding, container, false);
                }
                else {
                    view = inflater.inflate(R.layout.fragment_mma4to3_responsive, container, false);
                }
            }
            else {
                if (noPadding) {
                    view = inflater.inflate(R.layout.fragment_mma4to3_no_padding, container, false);
                }
                else {
                    view = inflater.inflate(R.layout.fragment_mma4to3, container, false);
                }
            }

            ViewGroup layout = (ViewGroup) view.findViewById(R.id.topLayout);

            adView.setBackgroundColor(0x00000000); // zero alpha means transparent
            // Only on API levels below 21 is the ad view switched to a software layer; newer
            // devices keep its default layer type.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                adView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            // The container is emptied first, so the ad view ends up as its only child.
            layout.removeAllViews();
            // An Android view may have only one parent and addView throws IllegalStateException
            // for a view that still has one, so the ad view is detached from any earlier container
            // before being added.
            ViewParent parent = adView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(adView);
            }

            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);

            layout.addView(adView, params);
            adView.requestFocus();
        } else {
            view = inflater.inflate(R.layout.fragment_mma4to3_empty, container, false);
            // Posted rather than called directly, so the failure report runs after onCreateView
            // has returned and the empty view is in place.
            view.post(new Runnable() {
                @Override
                public void run() {
                    SponsorShipAdManager.getInstance().onCanNotShowSponsorShip(MMA4to3Fragment.this);
                }
            });
        }
        return view;
    }
}
