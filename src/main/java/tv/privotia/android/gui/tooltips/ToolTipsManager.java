/*
 * Shows and dismisses tooltip views attached to a root view, keeping at most one tip per anchor
 * view id in mTipsMap. show checks the global tooltip setting, then create inflates and styles the
 * tip, adds it to the root, positions it by translation and wires its dismiss and action buttons.
 * The anchor id stored as each view's tag is the key every dismiss path uses. Dismissal drops the
 * map entry, runs the pop-out animation and then reports to the optional TipListener.
 */
package tv.privotia.android.gui.tooltips;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.Point;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tv.privotia.android.R;
import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.gui.util.LayoutUtil;

/**
 * Manages the display of ToolTips. Displays new Tooltip, entertains the events of its dismissal by a click.
 */
public class ToolTipsManager {

    public final static String TAG = "ToolTipsManager";

    public final static int DEFAULT_ANIM_DURATION = 400;
    public interface TipListener {
        void onTipDismissed(View view, int anchorViewId, boolean byUser);
    }

    public TipListener mListener;

    /**
     * Holds tips made by create that no dismiss path or clear has removed yet, keyed by anchor
     * view id.
     */
    public Map<Integer, View> mTipsMap = new HashMap<>();
    public int mAnimationDuration = DEFAULT_ANIM_DURATION;

    public ToolTipsManager() {
    }

    public ToolTipsManager(TipListener listener) {
        this.mListener = listener;
    }

    /**
     * The listener hears about the dismissal only after the pop-out animation ends, with the
     * anchor id read back from the tip's tag; mListener stays null with the no-argument
     * constructor.
     */
    private void animateDismiss(final View view, final boolean byUser) {
        AnimationUtils.popout(view, mAnimationDuration, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                super.onAnimationEnd(animation);
                if (mListener != null)
                    mListener.onTipDismissed(view, (int) view.getTag(), byUser);
            }



        }).start();
    }

    /**
     * Returns null without an anchor or root view, and the existing tip when the anchor id already
     * has one, so repeated calls never stack tips on one anchor.
     */
    private View create(ToolTip toolTip) {

        if (toolTip.getAnchorView() == null) {
            return null;
        }
        if (toolTip.getRootView() == null) {
            return null;
        }

        // tip already exists
        if (mTipsMap.containsKey(toolTip.getAnchorView().getId())){
            return mTipsMap.get(toolTip.getAnchorView().getId());
        }

        final View tipView = createTipView(toolTip);

        // switch left <--> right position when view direction is right to left
        if (UiUtils.isRtl()) {
            // The swap happens before setBackground and getCoordinates receive toolTip, so both
            // see the swapped side.
            switchToolTipSidePosition(toolTip);
        }

        ToolTipBackgroundConstructor.setBackground(tipView, toolTip);

        // must add text view to root view in order to be able to measure it
        toolTip.getRootView().addView(tipView);

        final Point tipPoint = ToolTipCoordinatesFinder.getCoordinates(tipView, toolTip);
        moveTipToCorrectPosition(tipView, tipPoint);

        int viewId = toolTip.getAnchorView().getId();
        // Every dismiss path casts or unboxes this tag to find the map entry, so it must stay an
        // Integer anchor id.
        tipView.setTag(viewId);
        tipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clicks on the tip itself are consumed without action
            }
        });

        // createTipView stored this view on toolTip, so createTipView must run before this line.
        View dismissView = toolTip.getDismissView();
        dismissView.setTag(viewId);
        dismissView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // With two arguments this resolves to dismiss(int, boolean) by unboxing.
                dismiss((Integer)v.getTag(), true);
            }
        });

        View actionView = toolTip.getActionView();
        actionView.setTag(viewId);
        actionView.setTag(R.id.tooltipAction, toolTip.getToolTipType());
        actionView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Marks the kind committed before dismissing, so the ToolTipRules selection
                // methods stop choosing it; both buttons report byUser as true.
                ToolTipData.getInstance().setToolTipCommited(true, (ToolTipRules.ToolTipKind)v.getTag(R.id.tooltipAction));
                dismiss((Integer)v.getTag(), true);
            }
        });

        mTipsMap.put(viewId, tipView);
        return tipView;
    }

    private View createTipView(ToolTip toolTip) {

        final LayoutInflater inflater = (LayoutInflater) toolTip.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewGroup tipView = (ViewGroup) inflater.inflate(R.layout.tooltip_layout, null);

        final TextView tipTextView = (TextView) tipView.findViewById(R.id.tooltipText);
        final TextView tipActionView = (TextView) tipView.findViewById(R.id.tooltipAction);

        tipActionView.setTextColor(toolTip.getTextColor());

        tipTextView.setTextColor(toolTip.getTextColor());
        tipTextView.setTextSize(toolTip.getTextSize());
        // The plain message wins; the spannable one is used only when getMessage returns null.
        tipTextView.setText(toolTip.getMessage() != null ? toolTip.getMessage() : toolTip.getSpannableMessage());
        tipTextView.setGravity(toolTip.getTextGravity());
        tipTextView.setMaxWidth(LayoutUtil.calcWidth(toolTip.getContext(), 0.75F));

        // set view invisible until its location is determined
        tipView.setVisibility(View.INVISIBLE);
        setTipViewElevation(tipView, toolTip);

        View dismissView = tipView.findViewById(R.id.tooltipDismiss);
        toolTip.setDismissView(dismissView);

        View actionView = tipView.findViewById(R.id.tooltipAction);
        toolTip.setActionView(actionView);

        return tipView;
    }

    /**
     * Moves the tip from its laid-out left and top to the target point: a target x of 300 with
     * left 100 gives 200, applied as -200 in right-to-left layouts.
     */
    private void moveTipToCorrectPosition(View tipView, Point point) {
        Coordinates anchorViewCoordinates = new Coordinates(tipView);
        int translationX =  point.x - anchorViewCoordinates.left;
        int translationY = point.y - anchorViewCoordinates.top;

        tipView.setTranslationX(UiUtils.isRtl() ? -translationX : translationX);
        tipView.setTranslationY(translationY);
    }

    private void setTipViewElevation(View tipView, ToolTip toolTip) {
        if (Build.VERSION.SDK_INT >= 21 && toolTip.getElevation() > 0) {
            tipView.setOutlineProvider(new ViewOutlineProvider() {
                @SuppressLint("NewApi")
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setEmpty(); // API 21+ creates shadow from outline, so we make it empty
                }
            });
            tipView.setElevation(toolTip.getElevation());
        }
    }

    /**
     * Swaps the left and right positions of the tip.
     *
     * @param toolTip
     */
    private void switchToolTipSidePosition(ToolTip toolTip) {
        // A tip positioned neither left nor right keeps its position.
        if (toolTip.positionedLeftTo()) {
            toolTip.setPosition(4);
        } else if (toolTip.positionedRightTo()) {
            toolTip.setPosition(3);
        }
    }

    public void clear() {
        if (!mTipsMap.isEmpty()) {
            // iterate over a copy, dismiss() removes entries from the map
            for (Map.Entry<Integer, View> entry : new ArrayList<>(mTipsMap.entrySet())) {
                final View tipView = entry.getValue();
                // A tip that is not visible is left in the map by this call, which is why the map
                // is cleared afterwards.
                dismiss(tipView, false);
            }
        }
        mTipsMap.clear();
    }

    /**
     * Unlike dismiss(int, boolean), a null or non-VISIBLE view leaves its map entry in place, such
     * as a tip still in the INVISIBLE state that createTipView sets.
     */
    public boolean dismiss(View view, final boolean byUser) {
        if (view == null || !isVisible(view))
            return false;
        final int viewId = (int) view.getTag();
        mTipsMap.remove(viewId);
        animateDismiss(view, byUser);
        return true;
    }

    public View find(Integer viewId) {
        if (mTipsMap.containsKey(viewId)) {
            return mTipsMap.get(viewId);
        }
        return null;
    }

    /**
     * Looks up by the given view's own id, so callers pass the anchor view, not the tip.
     */
    public boolean findAndDismiss(View view) {
        View tip = find(view.getId());
        return tip != null && dismiss(tip, false);
    }

    public boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    public void setAnimationDuration(int mAnimationDuration) {
        this.mAnimationDuration = mAnimationDuration;
    }

    /**
     * Returns null when tooltips are disabled or create returns null. For an anchor that already
     * has a tip, the existing view comes back and its popup animation starts again.
     */
    public View show(ToolTip toolTip) {

        if (AppConfiguration.getInstance().isShowToolTip()) {
            View tipView = create(toolTip);
            if (tipView == null) {
                return null;
            }
            AnimationUtils.popup(tipView, mAnimationDuration).start();
            return tipView;
        } else {
            return null;
        }
    }

    /**
     * The entry is removed before the visibility check, so an invisible tip is forgotten with no
     * animation or listener call.
     */
    public boolean dismiss(int viewId, final boolean byUser) {
        final View tipView = mTipsMap.remove(viewId);
        if (tipView == null || !isVisible(tipView))
            return false;
        animateDismiss(tipView, byUser);
        return true;
    }

    /**
     * Dismisses with byUser false, going through dismiss(View, boolean) only when the id has an
     * entry.
     */
    public boolean dismiss(Integer viewId) {
        return mTipsMap.containsKey(viewId) && dismiss(mTipsMap.get(viewId), false);
    }
}
