package tv.privotia.android.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.R;
import tv.privotia.android.controller.DeviceInfoController;
import tv.privotia.android.controller.FileSystemController;
import tv.privotia.android.core.sdcard.ChangeSdCardService;
import tv.privotia.android.gui.App;
import tv.privotia.android.playlist.data.Cache;

/**
 * Helper class to handle sd card storage basing on the setup.
 * 
 */
public class ChangeSdCard {

    public static final String TAG = "ChangeSdCard";
    /**
     * These paths are built when the class loads, so AppConfiguration and the App instance must
     * already exist at that point.
     */
    public static final String REL_PATH = "Android/data/" + AppConfiguration.getInstance().getAppPackageName() + "/files/";
    public static final String PATH_PRIVOTIA = App.getInstance().getFilesDir().getAbsolutePath() + "/";
    /**
     * Every entry is tested in order by findExternalSdCard, and the last usable match wins.
     */
    @SuppressLint("SdCardPath")
    public static final String[] SD_CARDS = {
            "/mnt/sdcard/sdcard/",
            "/mnt/sdcard-ext/",
            "/mnt/sdcard/external_sd/",
            "/mnt/sdcard2/",
            "/mnt/sdcard/ext_sd/",
            "/mnt/sdcard/_ExternalSD/",
            "/mnt/sdcard/external_SD/",
            "/mnt/sdcard/tflash/",
            "/mnt/tflash/",
            "/mnt/emmc/",
            "/mnt/external_sd/",
            "/mnt/extsd/",
            "/mnt/sdcard/0_tfdisk/",
            "/mnt/sdcard/O_tfdisk/",
            "/mnt/root/extStorages/SdCard/",
            "/mnt/extStorages/SdCard/",
            "/mnt/sdcard/extStorages/SdCard/",
            "/mnt/extSdCard/",
            "/mnt/sdcard/external_sdcard/",
            "/storage/sdcard1/",
    };
    
    public static ProgressDialog progressDialog;
    public static OnFinishedCallback sCallback;
    public static boolean change;
    public static String percent = "";


    /**
     * Test if there's an issue to just create the Privotia folder
     * @param rootFolder
     * @return if it's possible to write on it
     */
    public static boolean canCreatePrivotiaFolderOnExternalCard(String rootFolder) {
        File file = null;
        // A root that already holds REL_PATH is used as is; any other root gets REL_PATH appended.
        if (rootFolder.contains(REL_PATH)) {
            file = new File(rootFolder);
        } else {
            file = new File(rootFolder + REL_PATH);
        }

        if (!file.exists()) {
            // mkdir creates only the last folder level, so this fails when its parent folders do
            // not exist yet.
            if (file.mkdir()) {
                return true;
            } else {
                return false;
            }
        }

        return file.exists();
    }

    /**
     * Change the sd car to or from external card.
     * @param toExternal if it's true internal storage is changed to external else it's external to internal.
     * @param context The context to execute the async method.
     * @param progress Progressbar for the acync method
     * @param isSdCardService When this is from the service it will not get the value from
     *                        ExternalStorage setting.
     */
    public static void changeSdCard(boolean toExternal, Context context, ProgressDialog progress, boolean isSdCardService) {
        // Stored statically so that deleteOldFiles, onCopyProcessFailed and updateProgress can
        // reach the dialog later.
        progressDialog = progress;
        File source;
        File destination;
        if (!isSdCardService) {
            // A call from the service keeps the last percent text, so a reopened dialog still
            // shows the progress.
            percent = "";
        }

        if (toExternal) {  // from intern to extern
            source = new File(getInternFolder(), FileSystemController.getDataDir());
            if (isSdCardService) {
                // The service reuses the stored path instead of searching for the card again.
                destination = new File(Cache.getProps().getPrivotiaPath() + FileSystemController.getDataDir());
            } else {  // get value from setting
                String externalCard = findExternalSdCard();
                destination = new File(externalCard + REL_PATH + FileSystemController.getDataDir()); // to EXTERN
                // The new path is saved before the copy starts, not after it succeeds.
                Cache.getProps().setPrivotiaPath(externalCard + REL_PATH);
            }
            Cache.getProps().setSdCardChangedToExtern(true);

        } else {  // from extern to intern
            String rel_path = REL_PATH;
            // A stored path without "files/" means the data sits directly under
            // Android/data/<package>/, so the source is looked up there.
            if (!Cache.getProps().getPrivotiaPath().contains("files/")) {
                rel_path = REL_PATH.replace("files/", "");
            }

            destination = getInternResourceFolder();
            // The stored path is used as the source unless it already points at internal storage.
            // In that case the card is searched again.
            if (!Cache.getProps().getPrivotiaPath().equals(PATH_PRIVOTIA)) {
                source = new File(new File(Cache.getProps().getPrivotiaPath()), FileSystemController.getDataDir()); // from SETTING
            } else {
                String externalCard = findExternalSdCard();
                source = new File(new File(externalCard + rel_path), FileSystemController.getDataDir());
            }
            // The path switches to internal before the copy runs.
            Cache.getProps().setPrivotiaPath(PATH_PRIVOTIA);
        }
        Cache.updateAppValues();

        changeSdCardProgress(context, source, destination, toExternal);
    }

    /**
     * Start copy process in {@link ChangeSdCardService}
     */
    public static void changeSdCardProgress(Context context, File source, File destination,
            final boolean toExternal) {
        // Stays true until deleteOldFiles or onCopyProcessFailed resets it.
        change = true;
        // The dialog can only be shown from an Activity. Other contexts start the copy without
        // one.
        if (context instanceof Activity) {
            showWorkingDialog((Activity) context);
        }

        Intent intent = new Intent(context, ChangeSdCardService.class);
        // These extra names are the keys passed to ChangeSdCardService.
        intent.putExtra("source", source.getAbsolutePath());
        intent.putExtra("destination", destination.getAbsolutePath());
        intent.putExtra("toSdCard", toExternal);
        context.startService(intent);
    }

    public static String checkAndGetExternalStoragePath() {
        String path = findExternalSdCard();
        if (path != null && isExternalSdCard(path)) {
            return path;
        }

        // Returns the text "unknown" instead of null when no usable card is found.
        return "unknown";
    }

    /**
     * Search the vold configuration for a usable mount point other than the given root path.
     */
    public static String checkVoldConfgig(File sdCardRoot, String realRootPath, File vold) throws IOException {
        // Returns null when the root or the config file is missing.
        if (sdCardRoot != null && sdCardRoot.exists() && vold.exists()) {
            LineNumberReader lnr = new LineNumberReader(new FileReader(vold));
            try {
            String line = null;
            while ((line = lnr.readLine()) != null) {
                line = line.trim();
                // Only dev_mount lines are used. The third token is the mount point, and the
                // primary root is skipped. The result gets a trailing slash.
                if (line.startsWith("dev_mount ")) {
                    String[] tokens = line.split("[ \t]");
                    if (tokens.length >= 3 && !tokens[2].equals(realRootPath) && isExternalSdCard(tokens[2])) {
                        return tokens[2] + "/";
                    }
                }
            }
            } finally {
                lnr.close();
            }
        }

        return null;
    }

    /**
     * Delete the old files, reset the external storage flag if the source was not the internal
     * resource folder and notify the callback.
     * @param source
     */
    public static void deleteOldFiles(File source) {
        FileSystemController.deleteAllFiles(source);

        // The external flag is cleared only when the source is not part of the internal resource
        // folder path.
        if (!getInternResourceFolder().getPath().contains(source.getPath())) {
            Cache.getProps().setSdCardChangedToExtern(false);
            Cache.updateAppValues();
        }
        if (progressDialog != null) {
            // A dialog whose window is already gone throws IllegalArgumentException on dismiss.
            // That case is ignored.
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
            }
            progressDialog = null;
        }
        change = false;
        if (sCallback != null) {
            sCallback.onFinishedCopySdCard();
        }
    }

    /**
     * Scan for external sd cards. Test every location from {@link #SD_CARDS} if in android
     * version than 4.4 than use {@link #findExternalSdCardForKitKat()}
     */
    public static String findExternalSdCard() {
        // From KitKat on, the card is found through getExternalFilesDirs instead of the fixed path
        // list.
        if (DeviceInfoController.isAndrodidVersionEqualsOrHigherAs(Build.VERSION_CODES.KITKAT)) {
            return findExternalSdCardForKitKat();
        }

        String path = null;
        for (String sdCardPossibleLocation : SD_CARDS) {
            // A candidate whose total and free size both match primary storage is treated as the
            // same storage and skipped.
            if (isExternalSdCard(sdCardPossibleLocation) 
                    && FileSystemController.getTotalSize(sdCardPossibleLocation) != FileSystemController.getTotalSize(Environment.getExternalStorageDirectory().getPath())
                    && FileSystemController.getAvailableSize(sdCardPossibleLocation) != FileSystemController.getAvailableSize(Environment.getExternalStorageDirectory().getPath())) {
                path = sdCardPossibleLocation;
            }
        }

        // Falls back to the vold config files. Any exception is ignored, and the result stays null
        // when nothing is found.
        if (path == null) {
            try {
                File sdCardRootPath = Environment.getExternalStorageDirectory();
                String realExternalStorePath = sdCardRootPath.getAbsolutePath();
                path = checkVoldConfgig(sdCardRootPath, realExternalStorePath, new File("/system/etc/vold.fstab"));
                if (path == null) {
                    path = checkVoldConfgig(sdCardRootPath, realExternalStorePath, new File("/system/etc/vold.conf"));
                }
            } catch (Exception e) {
            }
        }

        return path;
    }

    /**
     * Take the root of the secondary external files dir, if there is one.
     */
    @TargetApi(19) 
    public static String findExternalSdCardForKitKat() {
        String path = null;

        File[] files = App.getInstance().getExternalFilesDirs(null);
        // Index 0 is primary storage, so a second entry means a secondary volume is mounted.
        if (files.length > 1 && files[1] != null) {           
            String abPath = files[1].getAbsolutePath();
            // Cuts the path back to the volume root, e.g.
            // "/storage/card/Android/data/<package>/files" becomes "/storage/card/".
            path = abPath.substring(0, abPath.indexOf("Android/data/" + App.getInstance().getPackageName()));

            return path ;
        }

        return null;
    }

    /**
     * Get the internal folder where all the files are stored.
     */
    public static File getInternFolder() {
        return new File(PATH_PRIVOTIA);
    }

    /**
     * Get the internal folder with the resources (logo) to display in the application.
     */
    public static File getInternResourceFolder() {
        // Hidden folder named after the short name, inside the internal files dir.
        return new File(PATH_PRIVOTIA + "/." + AppConfiguration.getInstance().getShortName());
    }

    /**
     * Check whether the files are not yet at the location chosen in the ExternalStorage setting.
     */
    public static boolean isChangeSdCard() {
        SharedPreferences sharePreference =
                PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        boolean externalStorage = sharePreference.getBoolean("ExternalStorage", false);
        // True when the setting says external but the internal resource folder still exists, or
        // when it says internal while the files are still flagged as external on a usable card.
        return (externalStorage && getInternResourceFolder().exists())
                || (!externalStorage && Cache.getProps().isSDCardChangedToExtern()
                && isExternalPrivotiaPath());
    }

    /**
     * Checking the current setting for the external storage if there is enough for the new location.
     * 
     * @param extern
     */
    public static boolean isEnoughMemory(boolean extern) {
        long size;
        // Needs strictly more free space than the folder size. Equal sizes count as not enough.
        if (extern) {  // from intern to extern and the selected sd card has more memory left then our privotia needs
            File intern = getInternResourceFolder();
            size = FileSystemController.getSizeOfDir(intern);

            if (FileSystemController.getAvailableSize(findExternalSdCard()) > size) {
                return true;
            }
        } else {  // from extern to intern
            String externalCard = findExternalSdCard();
            File dir = new File(externalCard + REL_PATH, FileSystemController.getDataDir());
            size = FileSystemController.getSizeOfDir(dir);
            if (FileSystemController.getAvailableSize(PATH_PRIVOTIA) > size) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean isExternalPrivotiaPath() {
        return isExternalSdCard(ChangeSdCard.findExternalSdCard() + REL_PATH);
    }

    /**
     * Test if it is a storage which is useable.
     * @param externalCardPath
     */
    public static boolean isExternalSdCard(String externalCardPath) {
        File sdcard = new File(externalCardPath);
        // canCreatePrivotiaFolderOnExternalCard may create the folder as a side effect of this
        // check.
        return sdcard.exists() && (sdcard.canWrite() || canCreatePrivotiaFolderOnExternalCard(externalCardPath));
    }

    /**
     * Get from preferences if an error message should be displayed.
     */
    public static boolean isShowFailedMsg() {
        SharedPreferences sharePreference =
                PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        return sharePreference.getBoolean("ChangeSdCardFailed", false);
    }

    /**
     * Handle storage location if the copy process wasn't successfully
     */
    public static void onCopyProcessFailed() {
        // Both locations are probed by switching the path and counting wrong entries. The location
        // with fewer errors is kept, and a tie keeps internal storage.
        Cache.getProps().setPrivotiaPath(PATH_PRIVOTIA);
        Cache.updateAppValues();
        int errorCount = Cache.getEntryLoadedStateIsWrongCount();

        String sdCardPath = findExternalSdCard();
        Cache.getProps().setPrivotiaPath(sdCardPath + REL_PATH);
        Cache.updateAppValues();
        int errorCountSD = Cache.getEntryLoadedStateIsWrongCount();

        if (errorCountSD >= errorCount) {
            Cache.getProps().setPrivotiaPath(PATH_PRIVOTIA);
            Cache.getProps().setSdCardChangedToExtern(false);
            Cache.updateAppValues();

            SharedPreferences sharePreference =
                    PreferenceManager.getDefaultSharedPreferences(App.getInstance());
            Editor editor = sharePreference.edit();
            editor.putBoolean("ExternalStorage", false);
            editor.apply();

            // The data dir at the location that lost is deleted.
            FileSystemController.deleteAllFiles(new File(sdCardPath + REL_PATH + FileSystemController.getDataDir()));
        } else {
            SharedPreferences sharePreference =
                    PreferenceManager.getDefaultSharedPreferences(App.getInstance());
            Editor editor = sharePreference.edit();
            editor.putBoolean("ExternalStorage", true);
            editor.apply();

            FileSystemController.deleteAllFiles(new File(PATH_PRIVOTIA + FileSystemController.getDataDir()));
        }

        Cache.fixEntryLoadedStateIsWrong();
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
            }
            progressDialog = null;
        }
        change = false;

        setShowFailedMsg();

        if (sCallback != null) {
            // Posted to the main looper so that the callback runs on the UI thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    sCallback.onCopySdCardFailed();
                }
            });
        }
    }

    /**
     * Set the callback instance
     * @param callback
     */
    public static void setOnFinishedCallback(OnFinishedCallback callback) {
        // Only one callback is kept. A new one replaces the old.
        sCallback  = callback;
    }

    /**
     * Set that an error message can get shown
     */
    public static void setShowFailedMsg() {
        SharedPreferences sharePreference =
                PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        Editor editor = sharePreference.edit();
        editor.putBoolean("ChangeSdCardFailed", true);
        editor.apply();
    }

    /**
     * Show an error message
     * @param activity
     */
    public static AlertDialog showFailedMsg(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(R.string.ChangeSdCardFailedMsg);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences sharePreference =
                        PreferenceManager.getDefaultSharedPreferences(App.getInstance());
                Editor editor = sharePreference.edit();
                // The failure flag is cleared only when OK is tapped, so the message shows again
                // until it is confirmed.
                editor.putBoolean("ChangeSdCardFailed", false);
                editor.apply();
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        return alertDialog;
    }

    /**
     * Displays the dialog. If a dialog is already showing it will get dismiss.
     * 
     * @param activity
     */
    public static void showWorkingDialog(final Activity activity) {
        if (progressDialog != null) {
            // Any dialog already showing is dismissed first so that two never stack up.
            progressDialog.dismiss();
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog cannot be cancelled by the user. It ends only through deleteOldFiles
                // or onCopyProcessFailed.
                progressDialog = ProgressDialog.show(activity, "", App.getInstance()
                        .getString(R.string.progress_change_sd_card) + percent, false, false);
            }
        });
    }

    /**
     * Update the {@link ProgressDialog} in showWorkingDialog
     * @param currentFileSize
     * @param filesSize
     */
    public static void updateProgress(final long currentFileSize, final long filesSize) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog != null) {
                        percent = "";
                        // Zero sizes leave the percent empty, which also avoids dividing by zero.
                        if (filesSize != 0 && currentFileSize != 0) {
                            // Example: 250 of 1000 bytes gives " (25%)".
                            percent = " (" + ((currentFileSize * 100) / filesSize) + "%)";
                        }

                        progressDialog.setMessage(App.getInstance().getString(
                                R.string.progress_change_sd_card) + percent);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Interface to handle finished process from {@link ChangeSdCard#changeSdCard(boolean, Context, ProgressDialog, boolean)}
     */
    public static interface OnFinishedCallback {
        /** Method to handle the finished copy process */
        public void onFinishedCopySdCard();
        
        /** Method to handle what happen after notifying the user that the copy failed. */
        public void onCopySdCardFailed();
    }
}
