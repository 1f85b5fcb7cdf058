/*
 * Gates behaviour that differs when the app runs as an instant app. isSupportedInstantAppFeature
 * returns true for every feature in an installed app, but in an instant app only for an
 * allow-list. rewriteUrl uses that check to decide whether plain http URLs must be upgraded to
 * https. The variants without a context read it from App.getInstance(), which must be initialised
 * first.
 */
package tv.privotia.android.api.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;

import com.google.android.instantapps.InstantApps;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.R;
import tv.privotia.android.gui.App;
import tv.privotia.android.gui.util.FirebaseHelperInterface;

public class InstantAppHelper {

    public static String TAG = "InstantAppHelper";

    /**
     * Features that may be restricted inside an instant app; only those given a case in
     * isSupportedInstantAppFeature are allowed there.
     */
    public enum Feature {
        FirebaseAnalytic,
        FirebaseAuth,
        FirebaseDatabase,
        FirebaseRemoteConfig,
        SearchService,
        SceneTransitionAnimation,
        CleartextTraffic,
        WifiState,
        HotsplotsCheck,
        IntentGetAction,
        DownloadEntries,
        BroadcastReceiverHdmiPlugged,
        InAppNotification,
        PlayAudio,
        GetSimState,
        NuggAd
    }

    public static void setupAnalytics(Context context) {
        FirebaseHelperInterface firebaseHelper = AppConfiguration.getInstance().getFirebaseHelper();
        if(firebaseHelper != null){
            firebaseHelper.setupAnalytics(context);
        }
    }

    public static boolean isSupportedInstantAppFeature(Feature feature) {
        return isSupportedInstantAppFeature(App.getInstance().getBaseContext(), feature);
    }

    /**
     * Installed apps skip the switch entirely, so every feature is allowed; in an instant app any
     * feature without a case, including CleartextTraffic, is refused.
     */
    public static boolean isSupportedInstantAppFeature(Context context, Feature feature) {
        if(!InstantApps.isInstantApp(context)){
            // there is only a issue with instant apps
            return true;
        }

        // Cases fall through, so each listed feature reaches the single return true.
        switch (feature) {
            // add a case to support a feature in instant apps
            case FirebaseAnalytic:
            case FirebaseDatabase:
            case HotsplotsCheck:
                return true;
            default:
                return false;
        }
    }

    public static boolean isInstantApp() {
        return InstantApps.isInstantApp(App.getInstance().getBaseContext());
    }

    /**
     * Shows the platform install prompt for the full app package; if no activity can handle it, an
     * alert is shown instead, with an OK button that only dismisses it.
     */
    public static void install(Activity activity, int requestCode) {
        try {
            InstantApps.showInstallPrompt(activity, requestCode, "tv.privotia.android");
        } catch (ActivityNotFoundException e) {
            String errorMessage = "Can't install app: " + e.getMessage();

            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.setTitle(R.string.dialog_title_cant_install_instant_app);
            dialog.setMessage(R.string.dialog_msg_cant_install_instant_app);
            dialog.show();
        }
    }

    public static boolean isZdfHost(String host) {
        return host.endsWith("zdf.de");
    }

    public static String rewriteUrl(String url) {
        if(url == null) {
            return null;
        }
        if(isSupportedInstantAppFeature(Feature.CleartextTraffic) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // cleartext traffic is allowed here, keep the url
            return url;
        }

        Uri uri = Uri.parse(url);
        if("http".equals(uri.getScheme()) &&
                !"tv.hotsplots.com".equals(uri.getHost()) &&
                !isZdfHost(uri.getHost())) {
            url = url.replaceFirst("^http://", "https://");
        }

        return url;
    }
}
