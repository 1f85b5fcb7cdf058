/*
 * Tags slot preview views with transition names and builds scene-transition options for starting
 * an activity from them. Both methods act only on API 22 and later, and only when InstantAppHelper
 * reports scene-transition support. Otherwise they return null and change nothing, so callers
 * start activities without a shared-element animation.
 */
package tv.privotia.android.gui.util;

import android.app.Activity;
import android.app.ActivityOptions;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import android.support.v4.view.ViewCompat;

import tv.privotia.android.api.util.InstantAppHelper;

public class SlotTransitionHelpter {

    public static final String SLOT_TRANSITION_PREFIX = "SLOT_TRANS_ID_";

    /**
     * Sets the view's transition name to SLOT_TRANSITION_PREFIX plus slotId and returns it; the
     * target screen's view needs the same name for the shared element to match.
     */
    public static String addSlotPreviewTransitionName(View view, String slotId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                && InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.SceneTransitionAnimation)) {
            String transitionName = SLOT_TRANSITION_PREFIX + slotId;
            ViewCompat.setTransitionName(view, transitionName );
            return transitionName;
        }
        return null;
    }

    /**
     * Returns an options bundle for startActivity that animates the view as a shared element, or
     * null when unsupported; a null bundle starts the activity without that animation.
     */
    public static Bundle makeSlotPreviewSceneTransitionAnimation(View view, String slotId, Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                && InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.SceneTransitionAnimation)) {
            String transitionName = addSlotPreviewTransitionName(view, slotId);
            if (transitionName != null) {
                ActivityOptions activityOptions = ActivityOptions.makeSceneTransitionAnimation(activity, view, transitionName);
                return activityOptions.toBundle();
            }
        }
        return null;
    }
}
