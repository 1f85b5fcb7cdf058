/*
 * Checks whether storage can be written and, only when it cannot, reports the failure together
 * with whether the SD card setting is on, then shows a dialog whose texts depend on that setting.
 * The dialog offers dismissal or a support mail whose text carries the dialog title.
 */
package tv.privotia.android.gui.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import tv.privotia.android.R;
import tv.privotia.android.controller.FileSystemController;
import tv.privotia.android.util.PreferenceManager;

/**
 * Uses for showing reusable dialogs
 */
public class DialogHelper {

    /**
     * show a warning dialog if the storage can't be written to
     * @param activity The Activity where this dialog should attached to
     */
    public static void checkFilesytemAndShowWarning(final Activity activity) {

        if ( FileSystemController.canWriteToStorage() ) {
            return;
        }

        // The stored preference, not the actual storage state, decides which texts are shown and
        // what is reported.
        boolean isSdCard = PreferenceManager.isUseSdCard();

        // tell the firebase
        FirebaseHelper.fireErrorEventWriteStorage(isSdCard);

        String title;
        String message;

        if ( isSdCard ) {
            title = activity.getString(R.string.DlgTitleCantWriteToSdCard);
            message = activity.getString(R.string.DlgMsgCantWriteToSdCard);
        } else {
            title = activity.getString(R.string.DlgTitleCantWriteToInternalStorage);
            message = activity.getString(R.string.DlgMsgCantWriteToInternalStorage);
        }

        // how the dialog looks like
        final String finalTitle = title;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.send_mail_to_support_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The title is wrapped in parentheses, so a title Foo is passed as (Foo);
                        // the dialog is dismissed after the mail request is handed off.
                        NavigationViewHelper.sendEmailToPrivotia(activity, "(" + finalTitle + ")");
                        dialog.dismiss();
                    }
                });
        builder.show();
    }
}
