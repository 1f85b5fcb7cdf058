package tv.privotia.android.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * App sharing.
 */
public class ExternalAppShareHelper {

  /**
   * Get the launch intent for the package.
   */
  public static Intent getLaunchIntentForPackage(String packagename, Context context) {
    Intent result = null;

    PackageManager manager = context.getPackageManager();
    try {
      // Returns null when the package has no launch intent or the lookup throws.
      result = manager.getLaunchIntentForPackage(packagename);
    } catch (Exception e) {
      //never mind if package doesn't exist
    }

    return result;
  }


  /**
   * Is the external App installed.
   */
  public static boolean isExternalAppInstalled(String packageName, Context context) {
    PackageManager pm = context.getPackageManager();
    boolean installed = true;
    try {
      // Only whether the lookup succeeds matters here. NameNotFoundException means the package is
      // not installed.
      pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
    } catch (PackageManager.NameNotFoundException e) {
      installed = false;
    }
    return installed;
  }
}
