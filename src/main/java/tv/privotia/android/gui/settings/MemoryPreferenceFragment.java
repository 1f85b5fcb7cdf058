/*
 * Shows the storage settings and drives moving the app's data between internal and external
 * storage. Ticking the ExternalStorage box opens a confirmation dialog and then a free-space
 * check, after which ChangeSdCard copies the data and reports back through the OnFinishedCallback
 * methods implemented here. Cancelling either dialog reverts the checkbox. The copy's progress
 * dialog and failure state are static in ChangeSdCard, so onPause detaches the callback and
 * dismisses dialogs, and onResume re-attaches and re-shows them.
 */
package tv.privotia.android.gui.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import java.io.File;

import tv.privotia.android.R;
import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.controller.FileSystemController;
import tv.privotia.android.util.ChangeSdCard;

public class MemoryPreferenceFragment extends PreferenceFragment implements ChangeSdCard.OnFinishedCallback {

    /**
     * Kept so onPause can dismiss the failure dialog. It is set from both onCopySdCardFailed and
     * onResume.
     */
    public AlertDialog mShowChangeSdCardFailedDialog;
    /**
     * A preference value change listener that asks to move the storage when the
     * external storage checkbox changes and restarts the download when a list
     * preference changes.
     */
    public Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        // Returning true lets the new value be stored, so by the time a dialog callback runs,
        // SharedPreferences already holds the new choice. A null value (from the initial bind)
        // matches neither branch, so binding causes no dialog and no download restart.
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            if (preference instanceof CheckBoxPreference) {
                if ("ExternalStorage".equals(preference.getKey()) && value != null) {
                    alarmChangeToSdCard((Boolean) value);
                }
            } else if (preference instanceof ListPreference && value != null) {
                // Any list change stops the running download and starts it again manually so it
                // runs with the new setting.
                DownloadController.getDownloadController().stopDownload();
                DownloadController.getDownloadController().startManualDownload(false, getActivity(), true);
            }
            return true;
        }
    };

    /**
     * externalStorage is the checkbox's new value and selects the message: true asks about moving
     * to external storage, false about internal.
     */
    private void alarmChangeToSdCard(final boolean externalStorage) {

        String mStoragePath = "";
        if (externalStorage) {
            mStoragePath = getResources().getString(R.string.txt_use_external_storage);
        } else {
            mStoragePath = getResources().getString(R.string.txt_use_internal_storage);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(mStoragePath);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                cancelChangeSDCard();
            }
        });

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                cancelChangeSDCard();
                dialog.dismiss();
            }
        });

        builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The copy starts only if the target has room. Otherwise a second dialog lets the
                // user start it anyway. The callback is registered right after the start call.
                if (ChangeSdCard.isEnoughMemory(externalStorage)) {
                    ChangeSdCard.changeSdCard(externalStorage, getActivity(), ChangeSdCard.progressDialog, false);
                    ChangeSdCard.setOnFinishedCallback(MemoryPreferenceFragment.this);

                } else {
                    showNotEnoughMemory(externalStorage);
                }
                dialog.dismiss();
            }
        });

        builder.show();

    }

    /**
     * Attaches the change listener to a preference and immediately calls it
     * once with a null value.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private void bindPreferenceSummaryToValue(Preference preference) {

        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                null);
    }

    /**
     * Reverts the checkbox after a declined move. The stored value already holds the new choice,
     * so the box is set to its opposite; e.g. the user ticked it (stored true) and cancelled, so
     * it goes back to unchecked.
     */
    private void cancelChangeSDCard() {
        CheckBoxPreference checkbox = (CheckBoxPreference) findPreference("ExternalStorage");
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean isStorageToSd = prefs.getBoolean("ExternalStorage", false);
        if (isStorageToSd) {
            checkbox.setChecked(false);
        } else {
            checkbox.setChecked(true);
        }
    }

    /**
     * The layout mirrors the video quality flag, and videoQualityPrefManu is looked up only when
     * that layout was inflated. ExternalStorage is greyed out when no external SD card is found.
     * onCopySdCardFailed also runs this after clearing the screen, so it must work on a rerun.
     */
    private void setupScreen() {

        if (AppConfiguration.getInstance().isHasVideoQualitySwitch())
            addPreferencesFromResource(R.xml.pref_memory);
        else
            addPreferencesFromResource(R.xml.pref_memory_no_video_quality);
        setHasOptionsMenu(true);

        Preference pref = findPreference("ExternalStorage");
        pref.setEnabled(ChangeSdCard.findExternalSdCard() != null);
        bindPreferenceSummaryToValue(pref);

        if (AppConfiguration.getInstance().isHasVideoQualitySwitch()) {
            pref = findPreference("videoQualityPrefManu");
            bindPreferenceSummaryToValue(pref);
        }

        pref = findPreference("MinStorage");
        bindPreferenceSummaryToValue(pref);

    }

    /**
     * Lets the user go ahead despite the warning. OK starts the copy just as the confirmed path
     * does, while cancel or back reverts the checkbox.
     */
    private void showNotEnoughMemory(final boolean mStorageToSD) {

        String mStoragePath = "";
        if (mStorageToSD) {
            mStoragePath = getString(R.string.txt_not_enough_external_storage);
        } else {
            mStoragePath = getString(R.string.txt_not_enough_internal_storage);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(mStoragePath);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                cancelChangeSDCard();
            }
        });

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                cancelChangeSDCard();
                dialog.dismiss();
            }
        });

        builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                ChangeSdCard.changeSdCard(mStorageToSD, getActivity(), ChangeSdCard.progressDialog, false);
                ChangeSdCard.setOnFinishedCallback(MemoryPreferenceFragment.this);
                dialog.dismiss();
            }
        });

        builder.show();
    }

    @Override
    public void onCopySdCardFailed() {
        // The callback is unregistered first, so no further result from this copy reaches the
        // fragment.
        ChangeSdCard.setOnFinishedCallback(null);
        // Rebuilding on the main thread clears the screen and inflates it again, so the checkbox
        // shows the stored value once more.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                setPreferenceScreen(null);
                setupScreen();

            }

        });

        mShowChangeSdCardFailedDialog = ChangeSdCard.showFailedMsg(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupScreen();

    }

    /**
     * After a successful move, the minimum storage setting is reset to the default computed by
     * FileSystemController, and the MinStorage seek bar is refreshed on the main thread for the
     * new root.
     */
    @Override
    public void onFinishedCopySdCard() {

        // restore minstorage
        tv.privotia.android.util.PreferenceManager.setKeyMinStorage(FileSystemController.calcDefaultMinStorage());
        ChangeSdCard.setOnFinishedCallback(null);
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {

                File root = new File(FileSystemController.getRoot());

                int maxProgress = 0;
                // The seek bar maximum is the new root's free space in whole megabytes, e.g.
                // 5,368,709,120 bytes / 1,048,576 = 5120. Zero or negative free space leaves it at
                // 0.
                if (FileSystemController.getAvailableSize(root.getPath()) > 0) {
                    maxProgress = (int) (FileSystemController.getAvailableSize(root.getPath()) / (1024 * 1024));
                }
                SeekBarPerference minStorage = (SeekBarPerference) findPreference("MinStorage");
                minStorage.setMaxValue(maxProgress);
                minStorage.setValue(tv.privotia.android.util.PreferenceManager.getKeyMinStorage());
                minStorage.forceUpdate();
            }

        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only dismisses the dialog; the static reference is not cleared, so onResume still sees
        // it and shows the working dialog again.
        if (ChangeSdCard.progressDialog != null && ChangeSdCard.progressDialog.isShowing()) {
            ChangeSdCard.progressDialog.dismiss();

        }
        if (mShowChangeSdCardFailedDialog != null && mShowChangeSdCardFailedDialog.isShowing()) {
            mShowChangeSdCardFailedDialog.dismiss();
            mShowChangeSdCardFailedDialog = null;

        }

        // While detached, a copy that ends is not reported here. onResume reattaches if the
        // progress dialog still exists.
        ChangeSdCard.setOnFinishedCallback(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A non-null progress dialog is taken as a copy still in progress: the working dialog is
        // shown for this activity and the callback is re-registered. Otherwise a pending failure
        // message is shown again.
        if (ChangeSdCard.progressDialog != null) {
            ChangeSdCard.showWorkingDialog(getActivity());
            ChangeSdCard.setOnFinishedCallback(this);
        } else if (ChangeSdCard.isShowFailedMsg()) {
            mShowChangeSdCardFailedDialog = ChangeSdCard.showFailedMsg(getActivity());
        }
    }

}
