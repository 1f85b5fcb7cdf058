package tv.privotia.android.gui.tooltips;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fade animations of a tip view.
 */
public class AnimationUtils {

    /**
     * Makes the view visible and fades it in.
     */
    public static ObjectAnimator popup(View view, long duration) {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        ObjectAnimator popup = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        popup.setDuration(duration);
        return popup;
    }

    /**
     * Fades the view out and removes it from its parent, then calls the listener.
     */
    public static ObjectAnimator popout(final View view, long duration, AnimatorListenerAdapter listener) {
        ObjectAnimator popout = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        popout.setDuration(duration);
        popout.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            }
        });
        popout.addListener(listener);
        return popout;
    }
}
