/*
 * Dialog preference for a number of minutes. onSetInitialValue loads or seeds mMinutes and writes
 * it back. The dialog shows a NumberPicker from 1 to MAX_MINUTES at that value, and OK stores the
 * picked value before the change listener is told.
 */
package tv.privotia.android.gui.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

/**
 * Sleep timer length in minutes, picked in a dialog and stored as int under the preference key
 * ("sleep_timer", read by SleepTimer with default 30).
 */
public class SleepTimerPerference extends DialogPreference {

    public static final int DEFAULT_MINUTES = 30;
    public static final int MAX_MINUTES = 180;

    /**
     * Starting at the default means a restore with nothing stored falls back to 30.
     */
    public int mMinutes = DEFAULT_MINUTES;
    public NumberPicker mPicker;

    public SleepTimerPerference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    public int getMinutes() {
        return mMinutes;
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, DEFAULT_MINUTES);
    }

    @Override
    public void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        mMinutes = restorePersistedValue ? getPersistedInt(mMinutes) : (Integer) defaultValue;
        // The value is persisted even when it was just restored, so the key is present in the
        // preferences after the first initialisation.
        persistInt(mMinutes);
    }

    @Override
    public View onCreateDialogView() {
        mPicker = new NumberPicker(getContext());
        mPicker.setMinValue(1);
        mPicker.setMaxValue(MAX_MINUTES);
        return mPicker;
    }

    @Override
    public void onBindDialogView(View v) {
        super.onBindDialogView(v);
        // The picker only allows 1 to MAX_MINUTES, so it shows a stored value outside that range
        // at the nearest bound.
        mPicker.setValue(mMinutes);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // Stored first: the settings listener reads the summary back through getMinutes.
            mMinutes = mPicker.getValue();
            persistInt(mMinutes);
            // The listener's return value is not checked: the minutes are already stored whether
            // it returns true or false.
            callChangeListener(mMinutes);
        }
    }
}
