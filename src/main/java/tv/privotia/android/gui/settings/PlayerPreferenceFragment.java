/*
 * Shows the player settings and keeps some of them consistent: the sleep timer's summary shows its
 * minutes, and playlist order is enabled only while autoskip is on. The configuration decides
 * whether the layout includes the sleep timer. Each bound preference goes through the shared
 * listener once at creation, so its summary and enabled state are correct before any change.
 */
package tv.privotia.android.gui.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import tv.privotia.android.R;
import tv.privotia.android.api.AppConfiguration;

public class PlayerPreferenceFragment extends PreferenceFragment {

    /**
     * A preference value change listener that updates the summary of the sleep
     * timer and list preferences and enables the playlist order preference
     * according to autoskip.
     */
    public Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            if (preference instanceof SleepTimerPerference) {
                setTimerText((SleepTimerPerference) preference);
            } else if (preference instanceof CheckBoxPreference) {
                if ("autoskip".equals(preference.getKey())) {

                    // The initial bind passes null, so the current checked state is used. On a
                    // real change the new Boolean wins, because the checkbox updates its checked
                    // state only after the listener returns true.
                    boolean newAutoskip = ((CheckBoxPreference) preference).isChecked();

                    if (value != null && value instanceof Boolean)
                        newAutoskip = (boolean) value;

                    Preference pref = findPreference("playlist_order");
                    if (pref != null) pref.setEnabled(newAutoskip);
                }

            } else if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // The summary is taken from the playlist order entries array at the index of the
                // stored value.
                int index = listPreference.findIndexOfValue(listPreference.getValue());
                listPreference.setSummary(getResources().getStringArray(R.array.pref_playlist_order_entries)[index]);
            }

            return true;
        }
    };

    private void bindPreferenceSummaryToValue(Preference preference) {
        // findPreference returns null when the key is not in the inflated layout, e.g. sleep_timer
        // in the no-sleep-timer layout, and binding is then skipped.
        if (preference == null)
            return;

        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, null);
    }

    private void setTimerText(SleepTimerPerference pref) {
        String text = pref.getContext().getString(R.string.preferences_txt_sleep_timer_summary);
        // The minutes value is filled into the resource's format pattern.
        text = String.format(text, pref.getMinutes());
        pref.setSummary(text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppConfiguration.getInstance().isHasSleepTimer())
            addPreferencesFromResource(R.xml.pref_player);
        else
            addPreferencesFromResource(R.xml.pref_player_no_sleep_timer);
        setHasOptionsMenu(true);

        bindPreferenceSummaryToValue(findPreference("sleep_timer"));
        bindPreferenceSummaryToValue(findPreference("autoskip"));
    }
}
