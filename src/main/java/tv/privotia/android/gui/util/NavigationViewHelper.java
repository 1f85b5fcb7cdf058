/*
 * Holds the actions behind the navigation drawer items and the setup of the drawer header, as
 * static methods that each take the calling Activity. The menu actions start or stop downloads,
 * mail support, send invitations, and open the store, settings or the news feed, each returning a
 * boolean. The header code shows the signed-in Firebase user's name and photo, or wires a click
 * that starts sign-in or offers the full install. updateUserInfo is reached from setUpNavHeader
 * and from the auth listener that method registers, and passes its user listener on to activities
 * implementing NavHeaderCallback.
 */
package tv.privotia.android.gui.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import com.google.android.gms.appinvite.AppInviteInvitation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.ref.WeakReference;

import tv.privotia.android.R;
import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.util.InstantAppHelper;
import tv.privotia.android.controller.AppInfoController;
import tv.privotia.android.controller.DeviceInfoController;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.core.data.user.User;
import tv.privotia.android.extra.ExtraManagerHelper;
import tv.privotia.android.gui.App;
import tv.privotia.android.gui.settings.SettingsActivity;
import tv.privotia.android.util.Tracker;
import tv.privotia.android.util.Util;

public class NavigationViewHelper {

    public static final String TAG = NavigationViewHelper.class.getSimpleName();

    /**
     * Request codes passed to startActivityForResult for sign-in and to InstantAppHelper.install,
     * so an activity's result handler can tell the two flows apart.
     */
    public static final int RC_SIGN_IN = 3000;
    public static final int RC_INSTALL_APP = 3001;

    /**
     * Toggles the download. When idle it starts a manual download and, if the start is refused,
     * writes the reason into the item's title; when running it stops the download. Returns false
     * in every path.
     */
    public static boolean startDownload(Activity _this, MenuItem item) {
        DownloadController downloadController = DownloadController.getDownloadController();

        if (!downloadController.isDownloading()) {
            Tracker.addTrackingDataEventClientUsageMenuButtonEvent("DOWNLOAD_START");
            // Shown at once and replaced below only when the start is refused.
            item.setTitle(R.string.action_sync_starting);

            // A false result means the download did not start, so the title is narrowed to the
            // likely cause: first offline, then the chargeable-network setting, then the network
            // type.
            if (!downloadController.startManualDownload(false, _this, true)) {
                // No optimal conditions for download
                if (!Util.isOnline()) {
                    item.setTitle(R.string.offline_menu_item);
                } else if (!PreferenceManager.getDefaultSharedPreferences(_this).getBoolean("WifiUseChargeable", false)) {
                    ConnectivityManager cm = (ConnectivityManager) _this.getSystemService(Context.CONNECTIVITY_SERVICE);

                    // A network that is unmetered, or has no ConnectivityManager, is reported as
                    // no Wi-Fi. A metered one is reported as mobile data when Util.isUMTS says so,
                    // otherwise as metered Wi-Fi.
                    if (cm == null || !android.support.v4.net.ConnectivityManagerCompat.isActiveNetworkMetered(cm)) {
                        item.setTitle(R.string.no_wifi_menu_item);
                    } else if (Util.isUMTS()) {
                        item.setTitle(R.string.umts_menu_item);
                    } else {
                        item.setTitle(R.string.metered_wifi_menu_item);
                    }
                }
            }
        } else {
            Tracker.addTrackingDataEventClientUsageMenuButtonEvent("DOWNLOAD_STOP");
            // The menu helper is told about the stop before the controller stops the download.
            DownloadMenuItemHelper.getInstance().onStoping();

            downloadController.stopDownload();
        }

        return false;
    }

    /**
     * Opens a chooser for an HTML send intent that carries the support address, a subject and the
     * device info as its body, and returns true.
     */
    public static boolean sendEmailToPrivotia(Activity _this, String tabName) {
        Tracker.addTrackingDataEventClientUsageContact("SUPPORT_MAIL");
        String subject = _this.getString(R.string.supportEmailSubject);
        // A tab name is appended to the subject after a space; a null tab name leaves the subject
        // unchanged.
        if (tabName != null) {
            subject += " " + tabName;
        }
        String email = _this.getString(R.string.supportEmailAdress);

        // Beta builds replace both the subject and the address, so any tab name added above is
        // dropped.
        if (AppInfoController.isBetaRelease()) {
            subject = _this.getString(R.string.supportEmailSubjectBeta);
            email = _this.getString(R.string.supportEmailAdressBeta);
        }

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/html");
        send.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        send.putExtra(Intent.EXTRA_SUBJECT, subject);
        send.putExtra(Intent.EXTRA_TEXT, DeviceInfoController.getDeviceInfo());
        _this.startActivity(Intent.createChooser(send, _this.getString(R.string.supportEmailTitle)));

        return true;
    }

    public static boolean sendEmailToPrivotia(Activity _this) {
        return sendEmailToPrivotia(_this, null);
    }

    /**
     * With app invites enabled, builds an AppInviteInvitation intent from the HTML template and
     * the deep link and waits for its result under REQUEST_CODE_INVITE. Otherwise it shares plain
     * text made of the message, a colon, a line break and the link. Returns true either way.
     */
    public static boolean invite(Activity _this) {

        try {
            if (AppConfiguration.getInstance().isUseGoogleAppInvite()) {
                AppInviteInvitation.IntentBuilder builder = new AppInviteInvitation.IntentBuilder(_this.getString(R.string.invitation_title));
                builder.setMessage((CharSequence) _this.getString(R.string.invitation_message));
                builder.setDeepLink(Uri.parse(_this.getString(R.string.invitation_deep_link)));
                builder.setEmailHtmlContent(readEmailTemplate());
                builder.setEmailSubject(_this.getString(R.string.invite_email_title));
                Intent intent = builder.build();

                _this.startActivityForResult(intent, RequestCodes.REQUEST_CODE_INVITE);
            } else {
                _this.startActivity(Intent.createChooser(new Intent()
                        .setAction(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, _this.getString(R.string.invitation_message) + ": \n" + _this.getString(R.string.invitation_deep_link))
                                .putExtra(Intent.EXTRA_SUBJECT, _this.getString(R.string.invite_email_title))
                        , _this.getString(R.string.share_via)));
            }
        } catch (ActivityNotFoundException ignore) {
            // Reached when no activity can handle either intent; a message box is shown in place
            // of the share screen.
            CantOpenUrlIntentHelper.showMessageBoxHttp(_this, "Send Message");
        }

        return true;
    }

    /**
     * Reads the email.html asset as UTF-8 in chunks of up to 8192 characters, then replaces each
     * %%name%% token with the matching string resource. Tokens that have no replacement here stay
     * in the text.
     */
    public static String readEmailTemplate() {
        try {
            InputStream stream = App.getInstance().getApplicationContext().getAssets().open("email.html");
            Reader reader = new InputStreamReader(stream, "UTF-8");
            StringBuilder theStringBuilder = new StringBuilder();
            char chars[] = new char[8192];
            int amount;

            // read returns -1 at the end of the stream; the > 0 test also stops on a zero-length
            // read.
            while ((amount = reader.read(chars)) > 0) {
                theStringBuilder.append(chars, 0, amount);
            }

            reader.close();
            String theString = theStringBuilder.toString();
            Resources res = App.getInstance().getApplicationContext().getResources();
            return theString
                    .replace("%%invite_email_title%%", res.getString(R.string.invite_email_title))
                    .replace("%%invite_email_preheader%%", res.getString(R.string.invite_email_preheader))
                    .replace("%%invite_email_para_1%%", res.getString(R.string.invite_email_para_1))
                    .replace("%%invite_email_para_2%%", res.getString(R.string.invite_email_para_2))
                    .replace("%%invite_email_install_action%%", res.getString(R.string.invite_email_install_action))
                    .replace("%%invite_email_para_3%%", res.getString(R.string.invite_email_para_3))
                    .replace("%%invite_email_para_4%%", res.getString(R.string.invite_email_para_4))
                    .replace("%%invite_email_para_5%%", res.getString(R.string.invite_email_para_5))
                    .replace("%%color_button_background%%", res.getString(R.string.color_button_background))
                    .replace("%%color_button_hover%%", res.getString(R.string.color_button_hover))
                    ;
        } catch (IOException e) {
            // On any read failure, returns a minimal document that keeps only the link placeholder
            // token.
            return "<html><body>%%APPINVITE_LINK_PLACEHOLDER%%</html></body>";
        }
    }

    public static boolean showFeed(Activity _this){
        ExtraManagerHelper.getInstance().showNewsFeed(_this);

        return true;
    }

    /**
     * Records a rate-app tracking event before opening the store listing.
     */
    public static boolean votePrivotia(Activity _this) {
        Tracker.addTrackingDataEventClientUsageContact("RATE_APP");
        AppInfoController.openStore(_this);

        return true;
    }

    public static boolean showSettings(Activity _this) {
        Intent settings = new Intent(_this, SettingsActivity.class);
        _this.startActivity(settings);

        return true;
    }

    public static boolean installApp(Activity _this){
        InstantAppHelper.install(_this, RC_INSTALL_APP);

        return true;
    }

    /**
     * Resets the drawer items: hands the sync item to the download menu helper, hides the debug
     * item, and shows the install item in an instant app.
     */
    public static void setDefaultTitles(Activity _this){
        NavigationView navigationView = (NavigationView) _this.findViewById(R.id.nav_view);
        MenuItem debug = null;
        // Without the nav_view view, debug stays null and the instant-app branch below is skipped
        // too.
        if (navigationView != null) {
            MenuItem sync = navigationView.getMenu().findItem(R.id.nav_sync);
            if (sync != null) {
                DownloadMenuItemHelper.getInstance().onDrawerOpened(sync);
            }

            debug = navigationView.getMenu().findItem(R.id.nav_debug);
        }

        if (debug != null) {
            debug.setVisible(false);
        }

        if(InstantAppHelper.isInstantApp() && navigationView != null){
            // Expects the menu to contain nav_install whenever the app runs as an instant app.
            navigationView.getMenu().findItem(R.id.nav_install).setVisible(true);
        }
    }

    /**
     * Chooses the header behaviour in this order. When login is configured, a signed-in user is
     * shown at once and a signed-out one gets a sign-in click. An instant app gets a click that
     * opens the install dialog. Otherwise only one store type changes the header text to the app
     * name.
     */
    public static void setUpNavHeader(final Activity activity, NavigationView view) {
        // Click and auth listeners hold the activity only through this weak reference, so they do
        // not keep the activity alive after it is gone.
        final WeakReference<Activity> activityRef = new WeakReference<>(activity);

        View header = view.getHeaderView(0);
        final TextView textView = (TextView) header.findViewById(R.id.textView);
        final ImageView imageView = (ImageView) header.findViewById(R.id.imageView);
        final View headerLayout = header;

        if(AppConfiguration.getInstance().hasLogin()) {
            final FirebaseAuth auth = FirebaseAuth.getInstance();
            FirebaseUser user = auth.getCurrentUser();
            if(user == null){
                // Weak references keep the listener, which FirebaseAuth holds while it is
                // registered, from holding the header views alive.
                final WeakReference<View> headerLayoutRef = new WeakReference<>(headerLayout);
                final WeakReference<TextView> textViewRef = new WeakReference<>(textView);
                final WeakReference<ImageView> imageViewRef = new WeakReference<>(imageView);
                final FirebaseAuth.AuthStateListener authListener = new FirebaseAuth.AuthStateListener() {
                    @Override
                    public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                        FirebaseUser user = firebaseAuth.getCurrentUser();
                        // Removing itself on sign-in stops the listener from firing on later state
                        // changes; while the user is still null it stays registered.
                        if (user != null) {
                            firebaseAuth.removeAuthStateListener(this);
                        }
                        Activity activity = activityRef.get();
                        View headerView = headerLayoutRef.get();
                        TextView nameView = textViewRef.get();
                        ImageView photoView = imageViewRef.get();
                        // The header click is cleared and the user shown only while the activity
                        // and every view are still live; otherwise nothing is updated.
                        if (user != null && activity != null && headerView != null && nameView != null && photoView != null) {
                            headerView.setOnClickListener(null);
                            updateUserInfo(user, nameView, activity, photoView);
                        }
                    }
                };
                headerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removing before adding keeps a single registration no matter how many
                        // times the header is tapped.
                        auth.removeAuthStateListener(authListener);
                        auth.addAuthStateListener(authListener);
                        try {
                            DownloadController.getDownloadController().stopDownload(); // stop any running download
                            // The sign-in activity is loaded by name; when Class.forName cannot
                            // find it, the stack trace is printed and no screen opens.
                            Class authClass = Class.forName("tv.privotia.android.gui.auth.AuthActivity");
                            Activity currentActivity = activityRef.get();
                            if (currentActivity != null) {
                                currentActivity.startActivityForResult(new Intent(currentActivity, authClass), RC_SIGN_IN);
                            }
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                // Already signed in, so the user is shown and any earlier header click handler is
                // dropped.
                updateUserInfo(user, textView, activity, imageView);
                headerLayout.setOnClickListener(null);
            }
        } else if (InstantAppHelper.isInstantApp()) {
            headerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity currentActivity = activityRef.get();
                    if(currentActivity != null){
                        showInstallDialog(currentActivity);
                    }
                }
            });
        } else {
            if (AppInfoController.getStore() == AppInfoController.StoreType.Amazon) {
                textView.setText(R.string.app_name);
            }
        }
    }

    /**
     * With login configured, asks User.requestInstance for the record of the user's uid and fills
     * the header from it on each change. The same listener, or null without login, is handed to
     * the activity if it implements NavHeaderCallback.
     */
    public static void updateUserInfo(FirebaseUser user, final TextView textView,
                                      Activity activity, final ImageView imageView) {
        final User.OnUserChangedListener userListener;
        if (AppConfiguration.getInstance().hasLogin()) {
            final WeakReference<Activity> activityRef = new WeakReference<>(activity);
            final WeakReference<ImageView> imageViewRef = new WeakReference<>(imageView);
            userListener = new User.OnUserChangedListener() {
                @Override
                public void onUserChanged(User user) {
                    // The logged-in label is the fallback. A name wins over an email, and values
                    // that are empty or only spaces are skipped.
                    textView.setText(R.string.LoggedInNavHeader);
                    String name = user.getName();
                    if (name != null && name.trim().length() != 0) {
                        textView.setText(name);
                    } else {
                        String email = user.getEmail();
                        if (email != null && email.trim().length() != 0) {
                            textView.setText(email);
                        }
                    }
                    String imgUrl = user.getPhotoUrl();
                    // A photo URL makes the image visible and loads it through PicassoHelper.
                    // Without one the image is set INVISIBLE rather than GONE, so it keeps its
                    // space.
                    if (imgUrl != null && imgUrl.trim().length() != 0) {
                        final Activity activity = activityRef.get();
                        final ImageView imageView = imageViewRef.get();
                        if (activity != null && imageView != null) {
                            imageView.setVisibility(View.VISIBLE);
                            PicassoHelper.loadUserPhotoInto(imageView, imgUrl);
                        }
                    } else {
                        final ImageView imageView = imageViewRef.get();
                        if (imageView != null) {
                            imageView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            };
            User.requestInstance(user.getUid(), userListener);
        } else {
            userListener = null;
        }
        if (activity instanceof NavHeaderCallback) {
            NavHeaderCallback navHeaderCallback = (NavHeaderCallback) activity;
            navHeaderCallback.setOnUserChangedNavHeaderCallback(userListener);
        }
    }

    /**
     * The positive button dismisses the dialog and then starts the install with RC_INSTALL_APP;
     * the negative button only dismisses it.
     */
    public static void showInstallDialog(final Activity activity){
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_title_install_instant_app)
                .setMessage(R.string.functionOnlyInFullVersion)
                .setPositiveButton(R.string.dialog_button_install_instant_app, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        InstantAppHelper.install(activity, RC_INSTALL_APP);
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Implemented by activities that want the header's user listener; they receive null when login
     * is not configured.
     */
    public interface NavHeaderCallback {
        public void setOnUserChangedNavHeaderCallback(User.OnUserChangedListener onUserChangedListener);
    }
}
