/*
 * Shows the notification settings screen inflated from its XML preference resource, with no
 * further logic.
 */
package tv.privotia.android.gui.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import tv.privotia.android.R;

public class NotificationPreferenceFragment extends PreferenceFragment {

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_notification);
		setHasOptionsMenu(true);

	}
}
