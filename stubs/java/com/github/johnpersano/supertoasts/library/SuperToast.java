// Stand-in for SuperToasts 2.0 (com.github.johnpersano:supertoasts): com.github.johnpersano.supertoasts.library.SuperToast.
package com.github.johnpersano.supertoasts.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.Toast;

/**
 * A toast shown for its duration; this one shows its text through {@link Toast}. Frame and
 * animation styles are kept but do not change the look. The dismiss listener is called once, when
 * the duration has passed or dismiss() is called.
 */
public class SuperToast {

    /** Told when the toast goes away. */
    public interface OnDismissListener {
        void onDismiss(View view, Parcelable token);
    }

    protected final Context context;
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected String text;
    protected int duration = 2000;
    protected int frame;
    protected int color;
    protected int animations;
    protected View view;
    private OnDismissListener onDismissListener;
    private Parcelable dismissToken;
    private Toast toast;
    private boolean showing;
    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    protected SuperToast(Context context, Style style) {
        this.context = context;
    }

    public SuperToast setText(String text) {
        this.text = text;
        return this;
    }

    public SuperToast setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public SuperToast setFrame(int frame) {
        this.frame = frame;
        return this;
    }

    public SuperToast setColor(int color) {
        this.color = color;
        return this;
    }

    public SuperToast setAnimations(int animations) {
        this.animations = animations;
        return this;
    }

    public SuperToast setOnDismissListener(String tag, Parcelable token, OnDismissListener listener) {
        this.dismissToken = token;
        this.onDismissListener = listener;
        return this;
    }

    public void show() {
        showing = true;
        onShow();
        handler.postDelayed(dismissRunnable, duration);
    }

    /** Puts the text on the screen. */
    protected void onShow() {
        toast = Toast.makeText(context, text, duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.show();
    }

    /** Takes the text off the screen. */
    protected void onHide() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    public void dismiss() {
        if (!showing) {
            return;
        }
        showing = false;
        handler.removeCallbacks(dismissRunnable);
        onHide();
        if (onDismissListener != null) {
            onDismissListener.onDismiss(view, dismissToken);
        }
    }
}
