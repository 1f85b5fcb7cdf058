/*
 * Wraps the app's default SharedPreferences in static getters and setters for download conditions,
 * notification flags, tooltip counters, privacy consent and the plain-HTTP fallback. Most
 * accessors call the generic getInt/getBoolean/getLong/getString or put* helpers, which resolve
 * the preferences from App.getInstance(), so the app instance must exist before any call. Writes
 * mostly use apply(), which updates memory at once and saves to disk later.
 * setTransmissionSettings and putIntWait use commit() instead, so the data is on disk before they
 * return. The plain-HTTP flag is also held in a static cache that its setter keeps in step with
 * the stored value.
 */
package tv.privotia.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import tv.privotia.android.api.util.InstantAppHelper;
import tv.privotia.android.gui.App;

public class PreferenceManager {

    /**
     * Holds the plain-HTTP flag after its first read. Null means it has not yet been loaded from
     * preferences; setUsePlainHttp overwrites it together with the stored value.
     */
    public static Boolean cacheUsePlainHttp;
    /**
     * Age after which resetUsePlainHttp turns plain HTTP off: 2 × 24 × 60 × 60 × 1000 =
     * 172,800,000 ms. The factors are int, and the product fits in an int before it is widened to
     * long.
     */
    public static final long PLAIN_HTTP_LIVE_TIMETIME = 2 * 24 * 60 * 60 * 1000; //2d

    public static final String KEY_NEW_USER = "key.new.User";
    public static final String KEY_NOTIFICATION_SLOT_ID = "key.notification.slot.id";
    /**
     * Used as a prefix with a product id. Unlike the tooltip keys it has no trailing dot, so
     * product "p1" is stored under "key.action.countp1".
     */
    public static final String KEY_ACTION_COUNT = "key.action.count";
    public static final String KEY_LAST_COMPUTE_FLIPPER_DATA = "key.last.compute.flipper.data";

    public static final String KEY_LAST_SET_USE_PLAIN_HTTP = "key.set.last.use.plain.http";

    public static final String KEY_EPG_TIMESTAMP = "key.epg.timestamp";

    /**
     * The three tooltip keys end with a dot and are completed with a product id, e.g. product "p1"
     * gives "key.tool.tip.count.not.shown.p1".
     */
    public static final String KEY_TOOL_TIP_COUNT_NOT_SHOWN = "key.tool.tip.count.not.shown.";
    public static final String KEY_TOOL_TIP_LAST_SHOWN = "key.tool.tip.last.shown.";
    public static final String KEY_TOOL_TIP_COMMITED = "key.tool.tip.commited.";
    public static final String KEY_LAST_REMOTE_PROGRAM_SYNC = "key.last.remote.program.sync";

    public static final String KEY_FIREBASE_OPTOUT = "key.firebase.optout";

    public static final String KEY_USE_CRASHLYTICS = "key.use.crashlytics";

    public static final String KEY_SHOW_DOWNLOAD_NOTIFICATION = "ShowDownloadingNotification";
    public static final String KEY_SHOW_NOTIFICATION = "ShowNotification";
    public static final String KEY_USE_WIFI_ONLY = "UseWifiOnly";
    public static final String KEY_DOWNLOAD_AT_START = "DownloadAtStart";
    public static final String KEY_EXTRNAL_STORAGE = "ExternalStorage";
    public static final String KEY_MIN_STORAGE = "MinStorage";
    public static final String KEY_MIN_BATTERIE = "MinBatterie";
    public static final String KEY_PRIVACY_SEEN_VERSION = "tv.privotia.android.privacy.seen_version";
    public static final String KEY_PRIVACY_CURRENT_VERSION = "tv.privotia.android.privacy.current_version";
    public static final String KEY_INSTALL_REFERRER = "InstallReceiverReferrerKey";
    public static final String KEY_USE_NUGGAD_PL = "key.nuggad.use.playlist";
    public static final String KEY_FIRST_DOWNLOAD = "key.first.download";
    public static final String KEY_ALLOW_INFONLINE_SURVEY = "key.alllow.infonline.survey";
    public static final String KEY_DISABLE_SOCIAL_FEED = "key.disable.social.feed";

    /**
     * Returns null when no value has been stored.
     */
    public static String getInstallReferrerKey() {
        return getString(KEY_INSTALL_REFERRER, null);
    }

    public static long getKeyLastComputeFlipperData() {
        return getLong(KEY_LAST_COMPUTE_FLIPPER_DATA, 0);
    }

    public static void setKeyLastComputeFlipperData(long time) {
        putLong(KEY_LAST_COMPUTE_FLIPPER_DATA, time);
    }

    public static String getEpgTimestamp() {
        return getString(KEY_EPG_TIMESTAMP, "");
    }

    public static void setEpgTimestamp(String value) {
        putString(KEY_EPG_TIMESTAMP, value);
    }

    /**
     * Returns -1 when no slot id has been stored yet.
     */
    public static int getNotificationSlotId() {
        return getInt(KEY_NOTIFICATION_SLOT_ID, -1);
    }


    public static void setNotificationSlotId(int id) {
        putInt(KEY_NOTIFICATION_SLOT_ID, id);
    }


    public static int getKeyActionCount(String productId) {
        return getInt(KEY_ACTION_COUNT + productId, 0);
    }

    public static void setKeyActionCount(int count, String productId) {
        putInt(KEY_ACTION_COUNT + productId, count);
    }

    public static boolean isKeyFirebaseOptout() {
        return getBoolean(KEY_FIREBASE_OPTOUT, false);
    }

    public static void setKeyFirebaseOptout(boolean isOptout) {
        putBoolean(KEY_FIREBASE_OPTOUT, isOptout);
    }


    /**
     * The caller supplies the value returned for a product with no stored count.
     */
    public static int getKeyToolTipCountNotShown(String productId, int defaultVal) {
        return getInt(KEY_TOOL_TIP_COUNT_NOT_SHOWN + productId, defaultVal);
    }

    public static void setKeyToolTipCountNotShown(int count, String productId) {
        putInt(KEY_TOOL_TIP_COUNT_NOT_SHOWN + productId, count);
    }

    public static long getKeyToolTipLastShown(String productId) {
        return getLong(KEY_TOOL_TIP_LAST_SHOWN + productId, 0L);
    }

    public static void setKeyToolTipLastShown(long time, String productId) {
        putLong(KEY_TOOL_TIP_LAST_SHOWN + productId, time);
    }

    public static boolean isKeyToolTipCommited(String productId) {
        return getBoolean(KEY_TOOL_TIP_COMMITED + productId, false);
    }

    public static void setKeyToolTipCommited(boolean commited, String productId) {
        putBoolean(KEY_TOOL_TIP_COMMITED + productId, commited);
    }


    public static long getKeyLastRemoteProgramSync() {
        return getLong(KEY_LAST_REMOTE_PROGRAM_SYNC, 0);
    }

    public static void setKeyLastRemoteProgramSync(long time) {
        putLong(KEY_LAST_REMOTE_PROGRAM_SYNC, time);
    }

    /**
     * Reads through the application context instead of the getBoolean helper; both reach the same
     * default preferences file. An unset key counts as true.
     */
    public static boolean isUseWifiOnly() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(App.getInstance().getApplicationContext())
                .getBoolean(KEY_USE_WIFI_ONLY, true);
    }


    public static void setUseWifiOnly(boolean newState) {
        putBoolean(KEY_USE_WIFI_ONLY, newState);
    }

    public static boolean isDownloadAtStart() {
        return getBoolean(KEY_DOWNLOAD_AT_START, false);
    }

    public static void setDownloadAtStart(boolean newState) {
        putBoolean(KEY_DOWNLOAD_AT_START, newState);
    }

    /**
     * Returns true when nothing has been stored under this key.
     */
    public static boolean isShowDownloadingNotification() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(App.getInstance().getApplicationContext())
                .getBoolean(KEY_SHOW_DOWNLOAD_NOTIFICATION, true);
    }

    public static void setShowNotification(boolean newState) {
        putBoolean(KEY_SHOW_NOTIFICATION, newState);
    }

    public static boolean isShowNotification() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(App.getInstance().getApplicationContext())
                .getBoolean(KEY_SHOW_NOTIFICATION, true);
    }


    /**
     * Puts all three values into one editor and commits synchronously, so they are written to disk
     * together before the method returns.
     */
    @SuppressLint("ApplySharedPref")
    public static void setTransmissionSettings(boolean useWifiOnly, boolean downloadAtStart, int keyMinStoarage) {
        final SharedPreferences.Editor sharedPreferencesEditor = android.preference.PreferenceManager.getDefaultSharedPreferences(App.getInstance().getApplicationContext()).edit();
        sharedPreferencesEditor.putBoolean(KEY_USE_WIFI_ONLY, useWifiOnly);
        sharedPreferencesEditor.putBoolean(KEY_DOWNLOAD_AT_START, downloadAtStart);
        sharedPreferencesEditor.putInt(KEY_MIN_STORAGE, keyMinStoarage);
        sharedPreferencesEditor.commit();
    }

    /**
     * Returns 50 when nothing has been stored.
     */
    public static int getKeyMinBatterie() {
        return getInt(KEY_MIN_BATTERIE, 50);
    }

    public static void setKeyMinBatterie(int newMinBatteryLevel) {
        putInt(KEY_MIN_BATTERIE, newMinBatteryLevel);
    }

    public static void setKeyMinStorage(int minStorageInGb) {
        putInt(KEY_MIN_STORAGE, minStorageInGb);
    }

    /**
     * Returns 0 when nothing has been stored.
     */
    public static int getKeyMinStorage() {
        return getInt(KEY_MIN_STORAGE, 0);
    }

    public static boolean isUseNuggadByPLaylist() {
        return getBoolean(KEY_USE_NUGGAD_PL, false);
    }

    public static void setUseNuggadByPlaylist(boolean useNuggad) {
        putBoolean(KEY_USE_NUGGAD_PL, useNuggad);
    }

    /**
     * Stays true until setFirstDownload(false) is stored, so a fresh install reports a first
     * download.
     */
    public static boolean isFirstDownload() {
        return getBoolean(KEY_FIRST_DOWNLOAD, true);
    }

    public static void setFirstDownload(boolean firstDownload) {
        putBoolean(KEY_FIRST_DOWNLOAD, firstDownload);
    }

    public static boolean usePlainHttp() {
        if (InstantAppHelper.isInstantApp() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // plain HTTP is only possible outside instant apps and below API level 26
            return false;
        }

        // cheap caching of the value
        if(cacheUsePlainHttp == null) {
            // The stored flag is read only on the first call. A value written directly under
            // "use_plain_http" without setUsePlainHttp is not seen until cacheUsePlainHttp is
            // cleared.
            cacheUsePlainHttp = getBoolean("use_plain_http", false);
        }
        return cacheUsePlainHttp;
    }

    /**
     * Stores the flag, updates the cache so that usePlainHttp sees the change at once, and records
     * the current time that resetUsePlainHttp measures age from. Turning the flag off also
     * refreshes that time.
     */
    public static void setUsePlainHttp(boolean usePlainHttp) {
        putBoolean("use_plain_http", usePlainHttp);
        cacheUsePlainHttp = usePlainHttp;
        putLong(KEY_LAST_SET_USE_PLAIN_HTTP, System.currentTimeMillis());
    }

    /**
     * Copies the current privacy version into the seen version with a synchronous commit, but only
     * when the seen value is lower, so the seen version never goes down. With nothing stored, seen
     * -1 < current 0, so 0 is written.
     */
    public static void setUserHasSeenCurrentPrivacyVersion() {
        final int currentPrivacyVersion = getInt(KEY_PRIVACY_CURRENT_VERSION, 0);
        final int seenPrivacyVersion = getInt(KEY_PRIVACY_SEEN_VERSION, -1);

        if (seenPrivacyVersion < currentPrivacyVersion) {
            putIntWait(KEY_PRIVACY_SEEN_VERSION, currentPrivacyVersion);
        }
    }

    /**
     * Example: current 3 and seen 2 gives false; after setUserHasSeenCurrentPrivacyVersion, seen
     * becomes 3 and this returns true. A fresh install compares -1 with 0 and returns false.
     */
    public static boolean isUserHasSeenCurrentPrivacyVersion() {
        final int currentPrivacyVersion = getInt(KEY_PRIVACY_CURRENT_VERSION, 0);
        final int seenPrivacyVersion = getInt(KEY_PRIVACY_SEEN_VERSION, -1);

        return seenPrivacyVersion >= currentPrivacyVersion;
    }

    public static void resetUsePlainHttp() {
        // Turns plain HTTP off once it has been on longer than PLAIN_HTTP_LIVE_TIMETIME. Set at T
        // and checked at T + 3 days, the 259,200,000 ms difference exceeds 172,800,000, so the
        // flag is reset; at T + 1 day the method returns. With no stored timestamp the difference
        // equals the current epoch time, so the flag resets at once. On API 26+ or in instant
        // apps, usePlainHttp() is false and the stored flag stays untouched.
        if(!usePlainHttp() || System.currentTimeMillis() - getLong(KEY_LAST_SET_USE_PLAIN_HTTP, 0) <= PLAIN_HTTP_LIVE_TIMETIME) {
            // no need to change anything
            return;
        }
        setUsePlainHttp(false);
    }

    public static boolean isAllowInfOnlineSurvey() {
        return getBoolean(KEY_ALLOW_INFONLINE_SURVEY, false);
    }

    public static void setAllowInfOnlineSurvey(boolean allow) {
        putBoolean(KEY_ALLOW_INFONLINE_SURVEY, allow);
    }

    public static void setDisableSocialFeed(boolean disable) {
        putBoolean(KEY_DISABLE_SOCIAL_FEED, disable);
    }

    /**
     * Generic readers return the second argument when the key is absent. They all use the default
     * preferences of App.getInstance(), the same file ServerConfig keeps its production flag in.
     */
    public static int getInt(String key, int value) {
        return android.preference.PreferenceManager
                .getDefaultSharedPreferences(App.getInstance()).getInt(key, value);
    }

    public static boolean getBoolean(String key, boolean value) {
        return android.preference.PreferenceManager
                .getDefaultSharedPreferences(App.getInstance()).getBoolean(key, value);
    }

    public static long getLong(String key, long value) {
        return android.preference.PreferenceManager
                .getDefaultSharedPreferences(App.getInstance()).getLong(key, value);
    }

    /**
     * Delegates to the Context overload with the app instance.
     */
    public static void putString(String key, String value) {
        putString(App.getInstance(), key, value);

    }
    public static void putInt(String key, int value) {
        final SharedPreferences sharedPreferences = android.preference.PreferenceManager
                .getDefaultSharedPreferences(App.getInstance());
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Same as putInt, but commit() blocks until the value is on disk. The privacy-version update
     * relies on this.
     */
    @SuppressLint("ApplySharedPref")
    public static void putIntWait(String key, int value) {
        final SharedPreferences sharedPreferences = android.preference.PreferenceManager
                .getDefaultSharedPreferences(App.getInstance());
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt(key, value);
        editor.commit();
    }

    public static void putLong(String key, long value) {
        final SharedPreferences sharedPreferences = android.preference.PreferenceManager
                .getDefaultSharedPreferences(App.getInstance());
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Returns null when the key is absent.
     */
    public static String getString(String key) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getString(key, null);
    }

    public static String getString(String key, String defaultValue) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getString(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        final SharedPreferences sharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void putString(Context context, String key, String value) {
        final SharedPreferences sharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(key, value);

        editor.apply();
    }

    /**
     * Returns false when nothing has been stored under "ExternalStorage".
     */
    public static boolean isUseSdCard() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(App.getInstance().getApplicationContext())
                .getBoolean(KEY_EXTRNAL_STORAGE, false);
    }

    public static void setUseSdCard(boolean newState) {
        putBoolean(KEY_EXTRNAL_STORAGE, newState);
    }

    /**
     * Writes into the default preferences of the given context rather than of App.getInstance().
     */
    public static void setInstallReferrerKey(Context context, String key) {
        putString(context, KEY_INSTALL_REFERRER, key);
    }

    public static void setUseCrashlytics(boolean useCrashlytics) {
        putBoolean(KEY_USE_CRASHLYTICS, useCrashlytics);
    }
}
