// Stand-in for Instant Apps (com.google.android.instantapps:instantapps 1.x): com.google.android.instantapps.InstantApps.
package com.google.android.instantapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public final class InstantApps {

    private InstantApps() {}

    /** Asks the platform (Android 8+); an installed app is no instant app. */
    public static boolean isInstantApp(Context context) {
        return Build.VERSION.SDK_INT >= 26 && context.getPackageManager().isInstantApp();
    }

    /** Opens the store page of the package; throws ActivityNotFoundException without a store. */
    public static boolean showInstallPrompt(Activity activity, int requestCode, String referrer) {
        Uri uri = Uri.parse("market://details").buildUpon()
                .appendQueryParameter("id", activity.getPackageName())
                .appendQueryParameter("referrer", referrer)
                .build();
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, uri), requestCode);
        return true;
    }
}
