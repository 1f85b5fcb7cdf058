/*
 * Shows the data sync settings from an XML preference screen and keeps dependent options enabled
 * or disabled as the user toggles them. One shared change listener is attached to five
 * preferences. At creation it runs once for each of them with no new value, so it falls back to
 * their stored state. Time preferences get their summary text from the chosen time, and turning
 * off wifi-only shows a warning that can undo the change. When the fragment stops it applies the
 * auto download setting to the DownloadController, either restarting a running download through
 * mPlaylistCallback or stopping it.
 */
package tv.privotia.android.gui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import tv.privotia.android.R;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.gui.App;
import tv.privotia.android.playlist.PlaylistCallback;
import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.playlist.data.Entry;
import tv.privotia.android.util.PreferenceManager;

/**
 * This fragment shows settings view.
 */
public class DataSyncPreferenceFragment extends PreferenceFragment {


    /**
     * Only onDownloadStop acts; every other event is ignored. It is registered in onStop just
     * before a running download is stopped, so that stop turns into a fresh forced download.
     */
    public PlaylistCallback mPlaylistCallback = new PlaylistCallback() {


        @Override
        public void onPlaylistParsingStarted() {}

        @Override
        public void onPlaylistParsingFinished(boolean finished) {}

        @Override
        public void onConnectionPrepared() {}

        @Override
        public void onDownloadPrepareStart() {}

        @Override
        public void onPrepared() {

        }

        @Override
        public void onDownloadStart() {

        }

        @Override
        public void onBytesTransfered(Entry entry, long completeEntryBytes,
                                      long downloadedEntryBytes, long downloadedBytes) {

        }

        @Override
        public void onDownloadFinished(Entry entry) {

        }

        @Override
        public void onDownloadStop() {
            DownloadController dc = DownloadController.getDownloadController();
            // Unregisters first so the restart happens once and later stops do not trigger another
            // download.
            dc.removeCallback(mPlaylistCallback);
            dc.startManualDownload(App.getInstance().getApplicationContext(),true); // forced download
        }

        @Override
        public void onBookmark(Clip clip) {
        }
        @Override
        public void onDownloadFileNoSpace(Entry entry) {
        }

        @Override
        public void onEntryPlay(String entryId) {
        }

        @Override
        public void onEntriesDeleted() {

        }

        @Override
        public void onEntrySelect(String entryId) {}

        @Override
        public void onEntryState(String entry) {}

        @Override
        public void onEntryAdded(String originalUrl, final int RequestID) {

        }
    };


    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    public Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        // Always returns true, so every change is stored. newValue is null when this is called
        // from bindPreferenceSummaryToValue, and each branch then uses the preference's stored
        // state.
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

                    if(preference instanceof DownloadStartTimePerference) {
                        DownloadStartTimePerference dstp = (DownloadStartTimePerference) preference;
                        // setTimerText formats the time read from the preference itself, not from
                        // newValue.
                        setTimerText(dstp);
                    }
                    else if(preference instanceof DownloadEndTimePerference) {
                        DownloadEndTimePerference detp = (DownloadEndTimePerference) preference;
                        setTimerText(detp);
                    }
                    else if(preference instanceof  CheckBoxPreference) {
                        if("DownloadTimeSlot".equals(preference.getKey())) { // Is it the download timeslot box?
                            setDownloadTimeSlot((CheckBoxPreference)preference, newValue);
                        }
                        else if ("UseWifiOnly".equals(preference.getKey())) {
                            // Only switching wifi-only off shows the warning; switching it on and
                            // the null value from the initial binding do not.
                            if(newValue != null && newValue instanceof Boolean && !(Boolean)newValue){
                                final CheckBoxPreference wifePref = (CheckBoxPreference) preference;
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(R.string.txt_umts_warning)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Confirming keeps the box unchecked.
                                                dialog.dismiss();
                                            }
                                        })
                                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Declining rechecks the box; the false value was
                                                // already accepted because the listener returns
                                                // true, so setChecked writes true back.
                                                wifePref.setChecked(true);
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        }
                        else if("DownloadAtStart".equals(preference.getKey())){

                            // Falls back to the stored state when newValue is null or not a
                            // Boolean.
                            boolean checked = ((CheckBoxPreference) preference).isChecked();
                            if(newValue != null && newValue instanceof Boolean ){
                                checked = (Boolean)newValue;
                            }

                            // Turning auto download off disables all six download options and
                            // turning it on enables them, each only if it is found on the screen.
                            Preference prefUseWifiOnly = DataSyncPreferenceFragment.this.findPreference("UseWifiOnly");
                            if(prefUseWifiOnly != null){
                                prefUseWifiOnly.setEnabled(checked);
                            }

                            Preference prefMinBatterie = DataSyncPreferenceFragment.this.findPreference("MinBatterie");
                            if(prefMinBatterie != null){
                                prefMinBatterie.setEnabled(checked);
                            }

                            Preference prefChargeable = DataSyncPreferenceFragment.this.findPreference("WifiUseChargeable");
                            if(prefChargeable != null){
                                prefChargeable.setEnabled(checked);
                            }

                            Preference prefEndTime = DataSyncPreferenceFragment.this.findPreference("DownloadEndTime");
                            if(prefEndTime != null){
                                prefEndTime.setEnabled(checked);
                            }

                            Preference prefStartTime = DataSyncPreferenceFragment.this.findPreference("DownloadStartTime");
                            if(prefStartTime != null){
                                prefStartTime.setEnabled(checked);
                            }

                            Preference prefTimeSlot = DataSyncPreferenceFragment.this.findPreference("DownloadTimeSlot");
                            if(prefTimeSlot != null){
                                prefTimeSlot.setEnabled(checked);
                            }

                            // Reapplies the time slot box's own stored state to the start and end
                            // times, so they stay disabled while the time slot is unchecked. For
                            // example, turning auto download on with the time slot off enables the
                            // start time above and then disables it again here.
                            if(checked)
                                setDownloadTimeSlot((CheckBoxPreference)prefTimeSlot, null);
                        }

                    }

            return true;
        }
    };


    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     */
    private void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        // Trigger the listener immediately with the preference's current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, null);
    }

    /**
     * Enables the start and end time preferences exactly when the time slot box is checked.
     */
    private void setDownloadTimeSlot(CheckBoxPreference preference, Object newValue) {
        //for Preference "DownloadTimeSlot"

        boolean checked = preference.isChecked();

        // If we get a new value from the actual change use it instead of the preference value since we get it one change late!
        if(newValue != null && newValue instanceof Boolean ){
            checked = (Boolean)newValue;
        }

        Preference prefStartTime = DataSyncPreferenceFragment.this.findPreference("DownloadStartTime");
        if(prefStartTime != null){
            prefStartTime.setEnabled(checked);
        }

        Preference prefEndTime = DataSyncPreferenceFragment.this.findPreference("DownloadEndTime");
        if(prefEndTime != null){
            prefEndTime.setEnabled(checked);
        }
    }


    /**
     * Fills the localized summary format with the preference's current time; the end time overload
     * does the same with its own string.
     */
    private void setTimerText(DownloadStartTimePerference preference){
        preference.setSummary(String.format(preference.getContext().getString(R.string.preferences_txt_download_time_slot_start_summary), preference.getTime()));

    }

    private void setTimerText(DownloadEndTimePerference preference){
        preference.setSummary(String.format(preference.getContext().getString(R.string.preferences_txt_download_time_slot_end_summary), preference.getTime()));

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen must be loaded before findPreference can find the keys bound below.
        addPreferencesFromResource(R.xml.pref_data_sync);
        setHasOptionsMenu(true);

        // DownloadAtStart is bound last, so its pass over the six options runs after the time slot
        // pass; with auto download off they all end up disabled.
        bindPreferenceSummaryToValue(findPreference("UseWifiOnly"));
        bindPreferenceSummaryToValue(findPreference("DownloadStartTime"));
        bindPreferenceSummaryToValue(findPreference("DownloadEndTime"));
        bindPreferenceSummaryToValue(findPreference("DownloadTimeSlot"));
        bindPreferenceSummaryToValue(findPreference("DownloadAtStart"));
    }

    @Override
    public void onStop() {
        super.onStop();
        DownloadController dc = DownloadController.getDownloadController();

        // Settings take effect when the fragment stops. With auto download on, a running download
        // is stopped and restarted through mPlaylistCallback, and an idle one is started as
        // forced.
        if(PreferenceManager.getBoolean("DownloadAtStart", false)) { // auto download?
            if(dc.isDownloading()) {
                // Restart the download once the running one has stopped.
                dc.addCallback(mPlaylistCallback);
                dc.stopDownload();
            }
            else {
                dc.startManualDownload(App.getInstance().getApplicationContext(),true); // forced download
            }
        }
        else {
            // With auto download off, any pending restart callback is dropped before stopping, so
            // the stop does not start a new download.
            dc.removeCallback(mPlaylistCallback);
            dc.stopDownload();
        }

    }
}
