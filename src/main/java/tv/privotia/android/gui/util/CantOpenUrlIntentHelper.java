/*
 * Shows a simple alert when a URL could not be opened for lack of a suitable app; each of the
 * three shortcuts picks a title string for the missing app kind (browser, video player, market),
 * builds the message by appending the URL to a shared prefix string, and hands both to showDialog.
 */
package tv.privotia.android.gui.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import tv.privotia.android.api.R;

/**
 * some Helper-class with dialogs to show some dialog with a error message which couldn't open the files. this happens if no app installed (browser, video, etc)
 */
public class CantOpenUrlIntentHelper {
    public static void showMessageBoxHttp(final Context context, final String url) {
        // The URL is appended directly after the localized prefix with no separator added here, so
        // any spacing must come from the string resource.
        showDialog(context, context.getString(R.string.msg_browser_not_found), context.getString(R.string.msg_cant_open_url) + url);
    }

    public static void showMessageVideo(final Context context, final String url) {
        showDialog(context, context.getString(R.string.msg_video_player_not_found), context.getString(R.string.msg_cant_open_url) + url);
    }

    public static void showMessageBoxMarket(final Context context, final String url) {
        showDialog(context, context.getString(R.string.msg_market_not_found), context.getString(R.string.msg_cant_open_url) + url);
    }

    public static void showDialog(final Context context, final String title, final String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
