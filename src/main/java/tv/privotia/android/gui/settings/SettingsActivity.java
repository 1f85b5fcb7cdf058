package tv.privotia.android.gui.settings;

import android.os.Bundle;

import java.util.List;

import tv.privotia.android.R;

/**
 * Settings screen. It lists the sections from pref_headers; the actions OPEN_DATA_SYNC and
 * OPEN_MEMORY open that section directly, without the list.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {

    public static final String OPEN_DATA_SYNC = "OPEN_DATA_SYNC";
    public static final String OPEN_MEMORY = "OPEN_MEMORY";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // PreferenceActivity reads the section extras in its onCreate, so they are set before.
        String action = getIntent().getAction();
        if (OPEN_DATA_SYNC.equals(action)) {
            showSection(DataSyncPreferenceFragment.class);
        } else if (OPEN_MEMORY.equals(action)) {
            showSection(MemoryPreferenceFragment.class);
        }
        super.onCreate(savedInstanceState);
    }

    private void showSection(Class<?> fragment) {
        getIntent().putExtra(EXTRA_SHOW_FRAGMENT, fragment.getName());
        getIntent().putExtra(EXTRA_NO_HEADERS, true);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    public boolean isValidFragment(String fragmentName) {
        return DataSyncPreferenceFragment.class.getName().equals(fragmentName)
                || MemoryPreferenceFragment.class.getName().equals(fragmentName)
                || NotificationPreferenceFragment.class.getName().equals(fragmentName)
                || PlayerPreferenceFragment.class.getName().equals(fragmentName);
    }
}
