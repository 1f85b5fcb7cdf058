/*
 * Static helpers that answer questions about the installed app, with all state held in static
 * fields shared by every caller. Version code, version name, build name, beta flag and version
 * type come from package manager data for the package name that AppConfiguration supplies. The
 * store type is derived from the version name, and the promocode is kept raw and URL-encoded on
 * each read. The video quality choice lives in default shared preferences and is seeded from
 * Cache's supported format on first read. Landing page URLs are resolved for downloaded entries,
 * unpacking ZIP payloads, and the store is opened through a view intent.
 */
package tv.privotia.android.controller;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.gui.App;
import tv.privotia.android.gui.util.CantOpenUrlIntentHelper;
import tv.privotia.android.hotsplots.HotsplotsHelper;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Entry;
import tv.privotia.android.playlist.data.Slot;
import tv.privotia.android.util.file.UnzipHelper;

public class AppInfoController {

    public static boolean IS_DEBUG = false;
    public static boolean isVideoPlaying = false;
    /**
     * Raw promocode as passed to setPromocode; while it is null, getPromocode returns an empty
     * string.
     */
    public static String promocode = null;

    public enum StoreType {
        GooglePlayStore,
        Samsung,
        Amazon
    }

    /**
     * Picks the store by testing prefixes of getVersionName, which already carries the configured
     * version extension; Samsung is tested before Amazon, and Google Play is the fallback when
     * neither matches.
     */
    public static StoreType getStore()
    {
        String versionName = getVersionName();
        StoreType retval;

        if(versionName.startsWith(""))
        {
            retval = StoreType.Samsung;
        }
        else if (versionName.startsWith(""))
        {
            retval = StoreType.Amazon;
        }
        else
        {
            retval = StoreType.GooglePlayStore;
        }

        return retval;
    }

    public static void  setPromocode(String promocode)
    {
        AppInfoController.promocode = promocode;
    }

    /**
     * Encodes with the ASCII charset in URL form, so "SUMMER 20" becomes "SUMMER+20"; a null
     * promocode or an encoding failure yields an empty string rather than null.
     */
    public static String getPromocode()
    {
        String retval = "";
        if (promocode != null)
        {
            try
            {
                retval = URLEncoder.encode(promocode, "ASCII");
            }
            catch (UnsupportedEncodingException e)
            {
                // ignore
            }
        }

        return retval;
    }

    /**
     * Checks whether one of the slot's possible ads is an app sponsorship
     *
     * @param entry
     *            the slot to check
     * @return true if an app sponsorship id matches
     */
    public static boolean isAppSponsorship(Slot entry) {
        // The cached sponsorship list is checked for emptiness first, then every possible ad id of
        // the slot is compared with every cached sponsorship id, returning on the first equal
        // pair.
        if (Cache.getAppSponsorship().size() > 0)
            for (String id : entry.getPossibleAdvList())
                for (String advid : Cache.getAppSponsoshipIds())
                    if (id.equals(advid))
                        return true;
        return false;
    }

    /**
     * Get the Android Version Code from Android Manifest
     *
     * @return The Code
     */
    public static String getVersionCode() {
        // The integer versionCode is turned into a string; "?" stands in when the configured
        // package name is not installed.
        PackageManager pm = App.getInstance().getPackageManager();
        String retval;
        try {
            PackageInfo androidVersion = null;
            androidVersion = pm.getPackageInfo(AppConfiguration.getInstance().getAppPackageName(), 0);
            retval = androidVersion.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            retval = "?";
        }

        return retval;
    }

    /**
     * Get the Android Version String from Android Manifest
     *
     * @return The String
     */
    public static String getVersionName() {

        String retval;
        PackageManager pm = App.getInstance().getPackageManager();
        try {
            PackageInfo androidVersion = null;
            androidVersion = pm.getPackageInfo(AppConfiguration.getInstance().getAppPackageName(), 0);
            retval = androidVersion.versionName;


        } catch (PackageManager.NameNotFoundException e) {
            retval = "?";
        }
        // The extension is appended even after a lookup failure, so version name "2.1" with
        // extension "x" gives "2.1x", and a failure gives "?x".
        retval = retval + "" + AppConfiguration.getInstance().getVersionExt();
        return retval;
    }

    /**
     * Get the Android Build Name String from Android Manifest
     *
     * @return The String
     */
    public static String getBuildName() {

        String retval;
        PackageManager pm = App.getInstance().getPackageManager();
        try {
            ApplicationInfo appInfo = null;
            appInfo = pm.getApplicationInfo(AppConfiguration.getInstance().getAppPackageName(), PackageManager.GET_META_DATA);

            // Only debuggable builds report the "buildName" meta-data; release builds get an empty
            // string. The broad catch also turns a missing meta-data bundle into an empty string.
            if ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                retval = appInfo.metaData.getString("buildName");
            } else
                retval = "";
        } catch (Exception ex) {
            retval = "";
        }
        // getString returns null when the key is absent, so null is normalised to an empty string
        // for callers that compare against "".
        if (retval == null)
            retval = "";
        return retval;
    }

    /**
     * Get the beta release flag from Android Manifest
     *
     * @return true if this is a beta release
     */
    public static boolean isBetaRelease() {

        boolean retval = false;
        PackageManager pm = App.getInstance().getPackageManager();
        try {
            ApplicationInfo appInfo = null;
            appInfo = pm.getApplicationInfo(AppConfiguration.getInstance().getAppPackageName(), PackageManager.GET_META_DATA);

            // getBoolean yields false when the "betaRelease" key is absent.
            retval = appInfo.metaData.getBoolean("betaRelease");
        } catch (PackageManager.NameNotFoundException ex) {
        }
        return retval;
    }

    /**
     * Get the Android Version Info for identification of the Version
     *
     * @return The String with all information
     */
    public static String getVersionType() {
        PackageManager pm = App.getInstance().getPackageManager();
        // "play" only survives when the package is not found; once found, the result is the
        // "versionType" meta-data value, which is null if that key is absent.
        String retval = "play";
        try {
            ApplicationInfo appInfo = null;
            appInfo = pm.getApplicationInfo(AppConfiguration.getInstance().getAppPackageName(), PackageManager.GET_META_DATA);
            retval = appInfo.metaData.getString("versionType");
        } catch (PackageManager.NameNotFoundException e) {

        }

        return retval;
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    /**
     * Sets whether the popup for the privacy settings should be shown
     *
     * @param newValue true if privacy settings popup should be shown
     */
    public static void setAllowPrivacyPopup(boolean newValue) {

        // Written through the app's own preference wrapper, not the android.preference class
        // imported by this file.
        tv.privotia.android.util.PreferenceManager.putBoolean("KEY_SHOW_PRIVACY_POPUP", newValue);
        return;
    }


    /**
     * Returns the stored quality or "FALLBACK" if none is stored. "TABLET" becomes "ECONOMY" on a
     * hotsplots connection; otherwise "TABLET" becomes an empty string when WebM is supported and
     * the user opted out of it. Any other stored value passes through, so a stored "ECONOMY" stays
     * "ECONOMY".
     */
    public static String getManualContentType() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        String pref = prefs.getString("videoQualityPrefManu", "FALLBACK");
        if (HotsplotsHelper.getInstance().isHotsplotsConnection() && pref.equals("TABLET"))
            pref = "ECONOMY";
        else if (Cache.isSupportingWebMVideoFormat() && prefs.getBoolean("PrefOptOutWebM", false) && pref.equals("TABLET"))
                pref = "";
        return pref;
    }

    /**
     * "UNKNWON" (spelled as in the code) is a sentinel for no stored value; in that case the
     * preference is seeded first. apply() updates the in-memory preferences immediately, so the
     * following read sees the seeded value.
     */
    public static String getContentType() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        String pref = prefs.getString("videoQualityPrefManu", "UNKNWON");
        if (pref.equals("UNKNWON"))
            setInitialVideoQuality();
        return getManualContentType();
    }


    public static void setInitialVideoQuality() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        SharedPreferences.Editor prefEdit = prefs.edit();

        // Maps supported format 3 to "TABLET", 2 to "ECONOMY" and any other value to "FALLBACK",
        // overwriting whatever was stored.
        switch (Cache.getSupportedVideoFormat())  {
            case 3: {
                prefEdit.putString("videoQualityPrefManu", "TABLET");
                break;
            }
            case 2: {
                prefEdit.putString("videoQualityPrefManu", "ECONOMY");
                break;
            }
            default:
                prefEdit.putString("videoQualityPrefManu", "FALLBACK");
        }
        prefEdit.apply();
    }


    /**
     * Three kinds of result reach callers: an empty string for a null entry or a download state
     * other than 2, null when the ZIP could not be unpacked, and otherwise a URL or path.
     */
    public static String getLandingPageUrl(Entry entry) {
        if (entry != null) {
            if (entry.getDownloadState() == 2) {
                // The suffix test upper-cases with Locale.ROOT, so "page.Zip" counts as a ZIP
                // regardless of device language.
                if (!entry.getPageref().toUpperCase(Locale.ROOT).endsWith(".ZIP")) {
                    return entry.getPageref();
                } else {
                    String path = FileSystemController.getRoot() + entry.getPageref();

                    // if it is a file, decompress and get the index.html path
                    int unzip = UnzipHelper.getZipFiles(path);

                    switch (unzip) {
                        case 1: {
                            // Result 1 means an index.html was extracted into the local landing
                            // page cache directory, which is served as a file URL.
                            return "file://" + Cache.getProps().getPrivotiaPath() + FileSystemController.LOCAL_LANDING_PAGE_CACHE_DIR + "index.html";
                        }
                        case 2: {
                            // if it has URL.txt most likely in a folder, it should be pointing to somewhere else
                            return UnzipHelper.parseUrlTxt();
                        }
                        case -1: {

                            // there must have been a broken file set the state to init so it will be fetched again
                            Cache.setDownloadState(entry, 0);
                            // The file deleted is found via getRootFileName and getLocalUrl, not
                            // via the path that was handed to UnzipHelper.
                            File file = new File(FileSystemController.getRootFileName() + entry.getLocalUrl());
                            if (file.exists()) {
                                file.delete();
                            }

                            return null;
                        }

                        // Any other unzip result returns the ZIP path itself.
                        default:
                            return path;

                    }

                }
            }
        }
        return "";
    }

    public static String getGoogleAdId(Context context) {
        return AppConfiguration.getInstance().getGoogleAdId(context);
    }

    public static String getDefaultStoreUrl() {
        AppConfiguration appConfig = AppConfiguration.getInstance();

        // Read from the configuration on every call; nothing is cached.
        String retval = appConfig.getStoreUrl();
        return retval;
    }

    /**
     * First tries the configured store URL with a view intent; on any exception it retries with
     * getDefaultStoreUrl. The retry only catches ActivityNotFoundException, in which case a
     * message box shows the URL that failed.
     */
    public static void openStore(Activity activity) {
        try {
            String url = AppConfiguration.getInstance().getStoreUrl();
            Uri uri = Uri.parse(url);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(uri);
            activity.startActivity(marketIntent);
        } catch (Exception e) {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            try {
                marketIntent.setData(Uri.parse(getDefaultStoreUrl()));
                activity.startActivity(marketIntent);

            } catch (ActivityNotFoundException ex) {

                CantOpenUrlIntentHelper.showMessageBoxMarket(activity, marketIntent.getData().toString());
            }
        }
    }
}
