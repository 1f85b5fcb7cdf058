/*
 * Builds the slot's preview image view. It reads the slot id from the arguments and looks up the
 * slot's info through SlotHelper. When info is found, it loads the preview picture with its
 * placeholder colour, sets the slot name as content description, tags the view with the slot id
 * and gives it a slot-specific transition name. If the layout has no such image or the slot has no
 * info, the view is returned without a picture.
 */
package tv.privotia.android.gui.slot;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import tv.privotia.android.R;
import tv.privotia.android.api.util.SlotHelper;
import tv.privotia.android.gui.util.PicassoHelper;
import tv.privotia.android.gui.util.SlotTransitionHelpter;

public class SlotPreviewFragment extends Fragment {
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    public interface OnSlotDeletedListener {
        void onSlotDeleted();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be created with arguments holding "mSlotId", since getArguments is
        // used without a null check.
        String slotId = getArguments().getString("mSlotId");
        View view = inflater.inflate(R.layout.fragment_slot_preview, container, false);
        ImageView image = (ImageView) view.findViewById(R.id.slotImage);
        if (null != image) {
            SlotHelper.SlotInfo info = SlotHelper.getInfo(slotId);
            if (info != null) {
                PicassoHelper.loadSlotPreviewInto(image, 1, info.mPreviewUrl, slotId, info.mPlaceholderColorCode);
                image.setContentDescription(info.mName);
                image.setTag(slotId);
                SlotTransitionHelpter.addSlotPreviewTransitionName(image, slotId);
            }
        }


        return view;
    }
}
