/*
 * Defines a transition that animates bounds, view transforms and image matrix changes all at once,
 * each lasting 5000 ms.
 */
package tv.privotia.android.gui.slot;

import android.annotation.TargetApi;
import android.os.Build.VERSION_CODES;
import android.transition.ChangeBounds;
import android.transition.ChangeImageTransform;
import android.transition.ChangeTransform;
import android.transition.TransitionSet;

@TargetApi(VERSION_CODES.KITKAT)
public class SlotTransition extends TransitionSet {
    /**
     * ChangeTransform and ChangeImageTransform exist only from API 21, hence the Lollipop target
     * on the constructor while the class targets KitKat.
     */
    @TargetApi(VERSION_CODES.LOLLIPOP)
    public SlotTransition() {

        setOrdering(ORDERING_TOGETHER);
        addTransition(new ChangeBounds()).
                addTransition(new ChangeTransform()).
                addTransition(new ChangeImageTransform());
        setDuration(5000);

    }
}
