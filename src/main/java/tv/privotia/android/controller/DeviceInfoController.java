/*
 * Static queries about the device: telephony state and operator data, calendar values, SDK level,
 * network source, screen metrics and orientation, battery and storage preferences, and a
 * multi-line diagnostic report. The report combines these with AppInfoController's version data
 * and Cache properties. Most methods fetch a system service from the App singleton on each call
 * and fall back to an empty string, zero or false when the service is unavailable. No state is
 * held between calls.
 */
package tv.privotia.android.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import java.util.Calendar;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.util.InstantAppHelper;
import tv.privotia.android.gui.App;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.util.AppState;
import tv.privotia.android.util.ChangeSdCard;
import tv.privotia.android.util.HoneycombUtil;
import tv.privotia.android.util.Util;

public class DeviceInfoController {


    /**
     * Returns whether the device has telephone capabilities.
     **/
    public static boolean hasTelephoneCapabilitiesAndIsConnected(Context context) {

        // The instant-app feature gate is checked before any TelephonyManager access, returning
        // false where SIM state may not be read.
        if (!InstantAppHelper.isSupportedInstantAppFeature(InstantAppHelper.Feature.GetSimState))
            return false;

        final TelephonyManager phoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneManager == null) {
            return false;
        }

        // Only a device with no phone radio or an unknown SIM state is rejected; every other SIM
        // state, an absent SIM included, returns true.
        if (phoneManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE
                || phoneManager.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN) {
            return false;
        } else
            return true;

    }

    public static int getCurrentYear() {
        final Calendar c = Calendar.getInstance();
        return c.get(Calendar.YEAR);
    }

    public static int getCurrentDayOfYear() {
        final Calendar c = Calendar.getInstance();
        return c.get(Calendar.DAY_OF_YEAR);
    }


    /**
     * Setting December 31 of the current year makes DAY_OF_YEAR the length of the year, for a
     * Gregorian calendar 365 in common years and 366 in leap years.
     */
    public static int getLastDayOfYear() {
        final Calendar c = Calendar.getInstance();
        c.set(Calendar.MONTH, Calendar.DECEMBER);
        c.set(Calendar.DAY_OF_MONTH, 31);
        return c.get(Calendar.DAY_OF_YEAR);
    }

    public static int getCurrentDayOfWeek() {
        // Calendar.DAY_OF_WEEK: SUNDAY = 1, FRIDAY = 6, SATURDAY = 7
        final Calendar c = Calendar.getInstance();
        return c.get(Calendar.DAY_OF_WEEK);
    }

    public static int getDeviceAndroidSdkLevel() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * The comparison is inclusive, so a device at exactly sdkLevel passes.
     */
    public static boolean isAndrodidVersionEqualsOrHigherAs(int sdkLevel) {
        return android.os.Build.VERSION.SDK_INT >= sdkLevel;
    }

    public static String getProviderCode() {
        String retval = "";
        TelephonyManager telephonyManager = (TelephonyManager) App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // getNetworkOperator returns the numeric MCC+MNC operator string; the result stays
            // empty without a telephony service.
            retval = telephonyManager.getNetworkOperator();
        }

        return retval;
    }

    public static String getProviderName() {
        String retval = "";
        TelephonyManager telephonyManager = (TelephonyManager) App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            retval = telephonyManager.getNetworkOperatorName();
        }

        return retval;
    }

    public static String getCountrycode(Context context) {
        TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String retval = "";
        if (telMan != null) {
            // Takes the first three characters only when the operator string is longer than three,
            // so "26201" gives "262" and a three-character string gives "". A result of "310" is
            // also cleared.
            if (telMan.getNetworkOperator() != null && telMan.getNetworkOperator().length() > 3)
                retval = telMan.getNetworkOperator().substring(0, 3);
            else
                retval = "";
            if ("310".equals(retval))
                retval = "";
        }

        return retval;
    }

    public static String getSourceAsString() {
        String source;
        // Up to API 25, Wi-Fi is detected by a non-zero IP from WifiManager; later versions ask
        // ConnectivityManager whether the Wi-Fi network is connected. No connectivity at all also
        // reports "UMTS".
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {

            WifiManager wifiManager = (WifiManager) App.getInstance().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null && wifiManager.getConnectionInfo().getIpAddress() != 0) {
                source = "WLAN";
            } else {
                source = "UMTS"; // every other network is reported as UMTS
            }
        } else {
            ConnectivityManager connManager = (ConnectivityManager) App.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null) {
                NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (mWifi != null && mWifi.isConnected()) {
                    source = "WLAN";
                } else
                    source = "UMTS";
            } else
                source = "UMTS";
        }
        return source;
    }


    public static boolean isLandscape() {
        return App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The metrics stay zero when no window manager is available, so the width is then 0.
     */
    public static int getScreenWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) App.getInstance().getSystemService(Context.WINDOW_SERVICE);
        {
            if (windowManager != null)
                windowManager.getDefaultDisplay().getMetrics(metrics);
        }
        return metrics.widthPixels;
    }

    public static int getScreenHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) App.getInstance().getSystemService(Context.WINDOW_SERVICE);
        {
            if (windowManager != null)
                windowManager.getDefaultDisplay().getMetrics(metrics);
        }
        return metrics.heightPixels;
    }

    public static int getScreenHeightWithoutActionBar() {
        // Can be negative when the screen height falls back to 0 while the theme defines an action
        // bar size.
        return getScreenHeight() - getActionBarHeight();
    }

    public static int getActionBarHeight() {
        int retunval = 0;
        TypedValue tv = new TypedValue();
        // Resolves the theme's actionBarSize and converts the complex dimension to pixels with the
        // current display metrics; 0 if the attribute does not resolve.
        if (App.getInstance().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            retunval = TypedValue.complexToDimensionPixelSize(tv.data, App.getInstance().getResources().getDisplayMetrics());
        }

        return retunval;

    }

    public static boolean isHighDisplayDensity() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) App.getInstance().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null)
            windowManager.getDefaultDisplay().getMetrics(metrics);

        // Threshold of 240 dpi, inclusive; a missing window manager leaves the density at 0 and
        // yields false.
        return metrics.densityDpi >= 240;
    }

    public static boolean isTablet() {
        return HoneycombUtil.isTablet();
    }

    /**
     * Builds a diagnostic text; each section that throws falls back to an empty string or zero, so
     * the report is always produced. getContentType may seed the video quality preference as a
     * side effect.
     */
    public static String getDeviceInfo() {
        String pid = "";
        String cid = "";
        String appversion = AppConfiguration.getInstance().getVersionName();
        String versionCode = AppInfoController.getVersionCode();
        String betaRelease = AppInfoController.getBuildName();
        String versionType = AppInfoController.getContentType();
        try {
            // Each of the first at most 50 bytes is XORed with the key character at the same
            // index, then hex-encoded; any exception leaves pid empty.
            byte[] pidBytes = Cache.getProps().getPid().getBytes();
            // Xor the data with the secret key
            for (int j = 0; j < 50 && j < pidBytes.length; j++) {
                pidBytes[j] = (byte) (pidBytes[j] ^ "".charAt(j));
            }

            pid = Util.toHex(pidBytes);
        } catch (Exception e) {
            pid = "";
        }
        try {
            // Same transform as for pid, applied to the cid bytes; any exception leaves cid empty.
            byte[] cidBytes = Cache.getProps().getCid().getBytes();
            // Xor the data with the secret key
            for (int j = 0; j < 50 && j < cidBytes.length; j++) {
                cidBytes[j] = (byte) (cidBytes[j] ^ "".charAt(j));
            }
            cid = Util.toHex(cidBytes);
        } catch (Exception e) {
            cid = "";
        }

        // Both stay 0 if reading the display metrics throws.
        int width = 0;
        int height = 0;
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            @SuppressWarnings("deprecation")
            WindowManager windowManager = (WindowManager) App.getInstance().getSystemService(Context.WINDOW_SERVICE);
            {
                if (windowManager != null)
                    windowManager.getDefaultDisplay().getMetrics(metrics);
            }
            width = metrics.widthPixels;
            height = metrics.heightPixels;

        } catch (Exception e) {
            width = 0;
            height = 0;
        }

        // Each labelled line begins with a newline, so the text starts with whatever the initial
        // append adds.
        StringBuilder bulid = new StringBuilder();
        bulid.append("");
        bulid.append("\nOS Version: ").append(Build.VERSION.RELEASE);
        bulid.append("\nClient Version Name: ").append(appversion);
        bulid.append("\nClient Version Code: ").append(versionCode);
        if (!"".equals(betaRelease))
            bulid.append("\nBuild Name: ").append(betaRelease);
        bulid.append("\nDevice Name: ").append(Build.DEVICE);
        bulid.append("\nDevice Model: ").append(Build.MODEL);
        bulid.append("\nDevice Manufacturer: ").append(Build.MANUFACTURER);
        bulid.append("").append(DeviceInfoController.isTablet());
        // Masking screenLayout leaves the size class, a number from 1 for small to 4 for xlarge,
        // or 0 when undefined.
        bulid.append("\nDisplay Type: ").append((App.getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK));
        bulid.append("\nDisplay Size: ").append(width).append("").append(height);
        bulid.append("\nVideo Type: ").append(versionType);
        bulid.append("\nPID: ").append(pid).append("").append(cid);
        bulid.append("\nUsed Root: ").append(FileSystemController.getRootFileName());
        bulid.append("\nInternal Path: ").append(ChangeSdCard.getInternFolder().getAbsolutePath());
        bulid.append("\nExternal Path found: ").append(ChangeSdCard.checkAndGetExternalStoragePath());
        // The "ExternalStorage" preference defaults to false when unset.
        boolean uses = PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getBoolean("ExternalStorage", false);
        bulid.append("\nExternal Path used: ").append(uses).append("");
        bulid.append("\nChanging from/to SD-Card: ").append(ChangeSdCard.isChangeSdCard()).append("");
        bulid.append("Full Path used: ").append(Cache.getProps().getPrivotiaPath()).append("");

        return bulid.toString();
    }

    /**
     * Passes if any condition holds. The level must be strictly above the minimum, so level 50
     * with the default minimum 50 passes only while charging.
     */
    public static boolean isBatteryLevelOK() {
        // do not check battery level if this is a GoogleInstantClient or we ignore it by setting
        return InstantAppHelper.isInstantApp() ||
        AppState.isBatteryLevelIgnore() || App.isBatteryCharging() || (App.getBatteryLevel() > getMinBatteryLeft());
    }

    public static int getMinBatteryLeft() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        // Defaults to 50 when the "MinBatterie" preference is unset.
        return prefs.getInt("MinBatterie", 50);
    }

    /**
     * There is may be no external SD Card installed
     *
     * @return true if there is no memory card
     */
    public static boolean noMemoryCard() {
        // With the external storage preference off, sdCard stays true and the method returns
        // false; only when it is on does the result depend on whether the storage path lies on an
        // external card.
        boolean sdCard = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        if (prefs.getBoolean("ExternalStorage", false))
            sdCard = ChangeSdCard.isExternalSdCard(Cache.getProps().getPrivotiaPath());
        return !sdCard;
    }

}
