package tv.privotia.android.gui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Locale;

import tv.privotia.android.util.MinutesPreferenceHelper;

/**
 * Time of day picked in a dialog and stored as minutes of the day (int) under prefName, e.g.
 * 01:00 as 60. Subclasses set prefName and defaultValue.
 */
public class TimePreference extends DialogPreference {

    public String prefName;
    public int defaultValue;
    public TimePicker mPicker;

    public TimePreference(Context ctxt, AttributeSet attrs) {
        super(ctxt, attrs);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    private SharedPreferences getPrefs() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    /**
     * The stored time as "HH:mm".
     */
    public String getTime() {
        MinutesPreferenceHelper time = new MinutesPreferenceHelper(getPrefs(), prefName, defaultValue);
        return String.format(Locale.US, "%02d:%02d", time.getHour(), time.getMinutes());
    }

    /**
     * Stores the default shown in the summary when nothing is stored yet, so the sync reads it too.
     */
    @Override
    public void onAttachedToHierarchy(android.preference.PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        if (!getPrefs().contains(prefName)) {
            getPrefs().edit().putInt(prefName, defaultValue).apply();
        }
    }

    @Override
    public View onCreateDialogView() {
        mPicker = new TimePicker(getContext());
        mPicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        return mPicker;
    }

    @Override
    public void onBindDialogView(View v) {
        super.onBindDialogView(v);
        MinutesPreferenceHelper time = new MinutesPreferenceHelper(getPrefs(), prefName, defaultValue);
        mPicker.setCurrentHour(time.getHour());
        mPicker.setCurrentMinute(time.getMinutes());
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            int minutes = mPicker.getCurrentHour() * 60 + mPicker.getCurrentMinute();
            // Stored first: the settings listener reads the summary back through getTime.
            getPrefs().edit().putInt(prefName, minutes).apply();
            callChangeListener(minutes);
        }
    }
}
