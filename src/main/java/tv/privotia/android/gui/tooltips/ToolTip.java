/*
 * Tooltip settings object. Builder collects the context, anchor, root, kind, position, alignment
 * and offset, and build passes the builder to the constructor. The constructor copies those
 * values, looks up the message for the kind once, and fixes the look: white text, the primary
 * colour background, text size 14, start gravity and 4 dp elevation. The position and the dismiss
 * and action views can still be set afterwards, so showing code can change the side or attach its
 * views after build.
 */
package tv.privotia.android.gui.tooltips;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spannable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import tv.privotia.android.R;

/**
 * One tooltip: where it points (anchor, position, align, offset), what it says (the text of its
 * kind from ToolTipData) and how it looks. ToolTipsManager shows it inside the root view.
 */
public class ToolTip {

    /**
     * The values are 0, 1, 3 and 4. ToolTipCoordinatesFinder handles left and right itself and
     * treats any other value as above or below, with only POSITION_BELOW placing the tip under the
     * anchor.
     */
    public static final int POSITION_ABOVE = 0;
    public static final int POSITION_BELOW = 1;
    public static final int POSITION_LEFT_TO = 3;
    public static final int POSITION_RIGHT_TO = 4;

    /**
     * ALIGN_CENTER is the Builder default. Alignment is used only when the tip sits above or below
     * the anchor.
     */
    public static final int ALIGN_CENTER = 0;
    public static final int ALIGN_LEFT = 1;
    public static final int ALIGN_RIGHT = 2;

    public Context mContext;
    public View mAnchorView;
    public ViewGroup mRootView;
    public ToolTipRules.ToolTipKind mToolTipType;
    public String mMessage;
    public int mPosition;
    public int mAlign;
    public int mOffsetX;
    public int mTextColor;
    public int mBackgroundColor;
    public float mTextSize;
    public int mTextGravity;
    public float mElevation;
    public View mDismissView;
    public View mActionView;

    public ToolTip(Builder builder) {
        mContext = builder.mContext;
        mAnchorView = builder.mAnchorView;
        mRootView = builder.mRootView;
        mToolTipType = builder.mToolTipType;
        // The message is resolved once here, so later changes to ToolTipData's text do not reach a
        // tip that already exists.
        mMessage = ToolTipData.getInstance().getToolTipText(mContext, mToolTipType);
        mPosition = builder.mPosition;
        mAlign = builder.mAlign;
        mOffsetX = builder.mOffsetX;
        mTextColor = Color.WHITE;
        mBackgroundColor = ContextCompat.getColor(mContext, R.color.colorPrimaryPrivotia);
        mTextSize = 14;
        mTextGravity = Gravity.START;
        // 4 dp converted to pixels, e.g. 8 px at density 2.
        mElevation = 4 * mContext.getResources().getDisplayMetrics().density;
    }

    public View getAnchorView() {
        return mAnchorView;
    }

    public ViewGroup getRootView() {
        return mRootView;
    }

    public ToolTipRules.ToolTipKind getToolTipType() {
        return mToolTipType;
    }

    public Context getContext() {
        return mContext;
    }

    public String getMessage() {
        return mMessage;
    }

    public Spannable getSpannableMessage() {
        // A new SpannableString is made on each call, so spans added to one result do not show up
        // in the next.
        return new SpannableString(mMessage);
    }

    public int getPosition() {
        return mPosition;
    }

    /**
     * The position can be changed after build, and ToolTipCoordinatesFinder reads it each time it
     * places the tip.
     */
    public void setPosition(int position) {
        mPosition = position;
    }

    public boolean positionedLeftTo() {
        return mPosition == POSITION_LEFT_TO;
    }

    public boolean positionedRightTo() {
        return mPosition == POSITION_RIGHT_TO;
    }

    public int getAlign() {
        return mAlign;
    }

    public int getOffsetX() {
        return mOffsetX;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public float getTextSize() {
        return mTextSize;
    }

    public int getTextGravity() {
        return mTextGravity;
    }

    public float getElevation() {
        return mElevation;
    }

    public View getDismissView() {
        return mDismissView;
    }

    /**
     * Both views stay null until set; the tip creates neither of them itself.
     */
    public void setDismissView(View dismissView) {
        mDismissView = dismissView;
    }

    public View getActionView() {
        return mActionView;
    }

    public void setActionView(View actionView) {
        mActionView = actionView;
    }

    public static class Builder {
        public Context mContext;
        public View mAnchorView;
        public ViewGroup mRootView;
        public ToolTipRules.ToolTipKind mToolTipType;
        public int mPosition;
        public int mAlign = ALIGN_CENTER;
        public int mOffsetX = 0;

        /**
         * @param position POSITION_ABOVE, POSITION_BELOW, POSITION_LEFT_TO or POSITION_RIGHT_TO
         */
        public Builder(Context context, View anchorView, ViewGroup rootView, ToolTipRules.ToolTipKind kind, int position) {
            mContext = context;
            mAnchorView = anchorView;
            mRootView = rootView;
            mToolTipType = kind;
            // The position has no default and must always be passed here.
            mPosition = position;
        }

        /**
         * @param align ALIGN_CENTER, ALIGN_LEFT or ALIGN_RIGHT, against the anchor's edges
         */
        public Builder setAlign(int align) {
            mAlign = align;
            return this;
        }

        /**
         * @param offsetX horizontal shift in pixels
         */
        public Builder setOffsetX(int offsetX) {
            // The offset is added after the side and alignment have set x, and before x is clamped
            // into the root view.
            mOffsetX = offsetX;
            return this;
        }

        public ToolTip build() {
            return new ToolTip(this);
        }
    }
}
