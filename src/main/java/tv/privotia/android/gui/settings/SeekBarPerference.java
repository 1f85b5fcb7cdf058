/*
 * Dialog preference holding one int. The constructor reads the max and keeps the xml summary as a
 * format, and onSetInitialValue loads the stored value or the xml default. onBindDialogView sizes
 * the seek bar and sets its start position, and onDialogClosed stores the chosen progress. mValue
 * feeds both the summary and the bar's start position, and setValue always persists whatever it
 * assigns, so the field and the stored int move together.
 */
package tv.privotia.android.gui.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import tv.privotia.android.controller.FileSystemController;

/**
 * Int value picked with a seek bar in a dialog and stored under the preference key, e.g.
 * "MinStorage" in MB. The maximum is android:max, or else the free MB at the storage root. A
 * summary from the xml is used as format for the value, e.g. "%d MB".
 */
public class SeekBarPerference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    public static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public int mValue;
    public int mMaxValue;
    public CharSequence mSummaryFormat;
    public SeekBar mSeekBar;
    public TextView mValueText;

    public SeekBarPerference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A value of -1 means no max was given, and onBindDialogView replaces it with the free
        // space on the first bind. The max found then is kept for later binds.
        mMaxValue = attrs == null ? -1 : attrs.getAttributeIntValue(ANDROID_NS, "max", -1);
        // The format is taken before forceUpdate replaces the summary with the formatted value.
        // Read afterwards, it would already hold a number rather than the format.
        mSummaryFormat = getSummary();
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        forceUpdate();
    }

    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
    }

    public void setValue(int value) {
        mValue = value;
        persistInt(value);
    }

    /**
     * Shows the current value in the summary and redraws the preference.
     */
    public void forceUpdate() {
        if (mSummaryFormat != null) {
            setSummary(String.format(mSummaryFormat.toString(), mValue));
        } else {
            setSummary(String.valueOf(mValue));
        }
        notifyChanged();
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    public void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, mValue (still 0 here) is the fallback if nothing is stored. Otherwise
        // the xml default, read as an int by onGetDefaultValue, is stored. Either way setValue
        // writes it back.
        setValue(restorePersistedValue ? getPersistedInt(mValue) : (Integer) defaultValue);
        forceUpdate();
    }

    @Override
    public View onCreateDialogView() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        mValueText = new TextView(getContext());
        mSeekBar = new SeekBar(getContext());
        mSeekBar.setOnSeekBarChangeListener(this);
        layout.addView(mValueText);
        layout.addView(mSeekBar);
        return layout;
    }

    @Override
    public void onBindDialogView(View v) {
        super.onBindDialogView(v);
        if (mMaxValue < 0) {
            long available = FileSystemController.getAvailableSize(FileSystemController.getRoot());
            // Bytes are turned into whole MB, e.g. 3,221,225,472 free bytes give 3072. A size of 0
            // or less gives a max of 0.
            mMaxValue = available > 0 ? (int) (available / (1024 * 1024)) : 0;
        }
        mSeekBar.setMax(mMaxValue);
        // The clamp makes a stored value above a smaller max start the bar at the max.
        mSeekBar.setProgress(Math.min(mValue, mMaxValue));
        mValueText.setText(String.valueOf(mSeekBar.getProgress()));
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Nothing is stored on cancel, or when a change listener rejects the new progress.
        if (positiveResult && callChangeListener(mSeekBar.getProgress())) {
            setValue(mSeekBar.getProgress());
            forceUpdate();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mValueText.setText(String.valueOf(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
