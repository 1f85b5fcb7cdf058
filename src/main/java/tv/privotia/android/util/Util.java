/*
 * Static helpers for network state, Wi-Fi locks, time formatting, ad scheduling checks and small
 * string conversions. The network checks share the static cache fields wifiChanged, isWifi and
 * lastResultIsOnline. setWifiChanged invalidates them, isWifiIgnoreMeteredNoActiveCheck refreshes
 * isWifi only after an invalidation, and isWifiInternal adds the user's metered-network preference
 * on top. canLoadClips combines that Wi-Fi answer with the mobile-network check and the
 * UseWifiOnly preference. The context-dependent helpers get the application context from App, so
 * that singleton must exist before they are called.
 */
package tv.privotia.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import android.support.v4.net.ConnectivityManagerCompat;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

import tv.privotia.android.gui.App;
import tv.privotia.android.playlist.data.Ad;

public class Util {
    /**
     * Cache shared by the Wi-Fi checks. wifiChanged starts true so that the first query reads the
     * system state. lastResultIsOnline is the cached isOnline answer, where null means unknown.
     */
    public static boolean wifiChanged = true;
    public static boolean isWifi = false;
    public static Boolean lastResultIsOnline = null;

    public static NetworkInfo getActiveNetworkInfo() {
        Context context = App.getInstance().getApplicationContext();

        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMan != null) {
            return conMan.getActiveNetworkInfo();
        }

        return null;
    }

    /**
     * The id is the hashCode of the network's extra info, so networks with equal extra info get
     * the same id. Returns -1 when there is no network or no extra info.
     */
    public static int getNetworkId(NetworkInfo activeNetInfo) {
        int id = -1;
        if (activeNetInfo != null) {
            String extraInfo = activeNetInfo.getExtraInfo();
            if (extraInfo != null) {
                id = extraInfo.hashCode();
            }
        }

        return id;
    }

    public static boolean isWifi(NetworkInfo activeNetInfo) {
        return activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Looks up the network of type 0 by number, regardless of which network is currently active.
     * It must be both available and connected.
     */
    public static boolean isUMTS() {
        Context context = App.getInstance().getApplicationContext();

        NetworkInfo netInfo = null;
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMan != null) {
            netInfo = conMan.getNetworkInfo(0);
        }

        return netInfo != null && netInfo.isAvailable() && netInfo.isConnected();
    }

    /**
     * Invalidates every cached network answer, so the next Wi-Fi and online checks query the
     * system.
     */
    public static void setWifiChanged() {
        Util.wifiChanged = true;
        Util.lastResultIsOnline = null;
        isWifi = false;
    }

    public static boolean isWifiActiveCheck() {
        setWifiChanged();
        return isWifiInternal();
    }

    public static boolean isWifiNoActiveCheck() {
        return isWifiInternal();
    }

    /**
     * The check runs when the cache is stale or the cached answer is true. In the second case the
     * cached Wi-Fi flag is reused, but the metered test runs again. A cached false with a fresh
     * cache is returned without any query. A Wi-Fi connection counts only if it is unmetered,
     * unless the WifiUseChargeable preference allows metered networks.
     */
    public static boolean isWifiInternal() {
        Context context = App.getInstance().getApplicationContext();

        boolean ret = isWifi;

        if (Util.wifiChanged || ret) {
            ret = isWifiIgnoreMeteredNoActiveCheck();

            if (ret) {
                boolean useWifiChargeable = android.preference.PreferenceManager.getDefaultSharedPreferences(context).getBoolean("WifiUseChargeable", false);
                if (!useWifiChargeable) {
                    ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    ret = conMan != null && !ConnectivityManagerCompat.isActiveNetworkMetered(conMan);
                }
            }
        }

        return ret;
    }

    public static boolean isWifiIgnoreMeteredNoActiveCheck() {
        Context context = App.getInstance().getApplicationContext();

        boolean ret = isWifi;

        if (Util.wifiChanged) {
            NetworkInfo netInfo = null;
            ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conMan != null) {
                netInfo = conMan.getActiveNetworkInfo();
            }

            // Both TYPE_WIFI and type 9 count. The connection must be established; a connection
            // still being made does not count.
            if (netInfo != null && netInfo.isConnected() && (netInfo.getType() == ConnectivityManager.TYPE_WIFI || netInfo.getType() == 9)) {
                ret = true;
            } else {
                ret = false;
            }

            isWifi = ret;
            Util.wifiChanged = false;
        }

        return ret;
    }

    /**
     * Passing true forces a fresh Wi-Fi query first. Wi-Fi always allows loading. On the mobile
     * network loading is allowed only when UseWifiOnly is off, and that preference defaults to on.
     * Without either network the answer is false.
     */
    public static boolean canLoadClips(boolean isActiveCheckSonst) {
        boolean isWifi = (isActiveCheckSonst ? isWifiActiveCheck() : isWifiInternal());
        if (isWifi) {
            return true;
        }
        else if (Util.isUMTS()) {
            Context context = App.getInstance().getApplicationContext();
            SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);

            boolean useWifiOnly = prefs.getBoolean("UseWifiOnly", true);
            return !useWifiOnly;
        }

        return false;
    }

    private static WifiManager getWifiManager() {
        WifiManager wifiManager = null;

        Context context = App.getInstance().getApplicationContext();
        // Returns null above API level N_MR1, so lockWifi and reassociateAndLockWifi return null
        // on those versions.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        }

        return wifiManager;
    }

    /**
     * Looks up WIFI_MODE_FULL_HIGH_PERF by reflection and keeps WIFI_MODE_FULL when the field is
     * absent or unreadable. wifiManager must not be null.
     */
    public static WifiManager.WifiLock createWifiLock(WifiManager wifiManager) {
        int lockType = WifiManager.WIFI_MODE_FULL;
        try {
            Field f = WifiManager.class.getField("WIFI_MODE_FULL_HIGH_PERF");
            lockType = f.getInt(null);
        } catch (Exception ex) {
        }

        return wifiManager.createWifiLock(lockType, "privotia");
    }

    /**
     * Holds a lock and polls every 4 s, up to 30 times, which is about 2 minutes, until the
     * connection has an SSID and a non-zero IP address. The lock is then returned still held, and
     * the caller must release it. On timeout or interruption the lock is released and null is
     * returned; an interruption also restores the thread's interrupt flag.
     */
    public static WifiManager.WifiLock reassociateAndLockWifi() {
        WifiManager wm = getWifiManager();
        if (wm != null && wm.isWifiEnabled()) {
            WifiManager.WifiLock wifiLock = createWifiLock(wm);
            wifiLock.acquire();

            for (int i = 0; i < 30; i++) {
                WifiInfo wifiInfo = wm.getConnectionInfo();
                if (wifiInfo.getSSID() != null && wifiInfo.getIpAddress() != 0) {
                    return wifiLock;
                }
                try {
                    Thread.sleep(4000L);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            wifiLock.release();
        }

        return null;
    }

    public static WifiManager.WifiLock lockWifi() {
        WifiManager.WifiLock wifiLock = null;

        WifiManager wm = getWifiManager();
        if (wm != null) {
            wifiLock = createWifiLock(wm);
            wifiLock.acquire();
        }

        return wifiLock;
    }

    /**
     * Formats the time as yyyyMMddHHmmss in the default time zone and zero-pads every field after
     * the year, so month 3 and minute 7 become 03 and 07. A theTime of 0 or less means the current
     * time.
     */
    public static String getTimeStamp(long theTime) {
        Calendar today = Calendar.getInstance();

        if (theTime > 0) {
            today.setTimeInMillis(theTime);
        }

        int year = today.get(Calendar.YEAR);
        int month = today.get(Calendar.MONTH) + 1;
        int day = today.get(Calendar.DAY_OF_MONTH);
        int hour = today.get(Calendar.HOUR_OF_DAY);
        int minute = today.get(Calendar.MINUTE);
        int second = today.get(Calendar.SECOND);

        String result = "";
        result = result + year;

        if (month < 10) {
            result = result + "0" + month;
        }
        else {
            result = result + month;
        }

        if (day < 10) {
            result = result + "0" + day;
        }
        else {
            result = result + day;
        }

        if (hour < 10) {
            result = result + "0" + hour;
        }
        else {
            result = result + hour;
        }

        if (minute < 10) {
            result = result + "0" + minute;
        }
        else {
            result = result + minute;
        }

        if (second < 10) {
            result = result + "0" + second;
        }
        else {
            result = result + second;
        }

        return result;
    }


    /**
     * Parses the ad's valid hours from H:mm strings and checks whether the current local time
     * falls inside them; a string without a colon or with non-numeric parts throws. A window of
     * 00:00 to 00:00 never matches. When the end hour is below the start hour, the window crosses
     * midnight: 22:30 to 02:15 matches 23:10 and 01:50 but not 02:20.
     */
    public static boolean currentTimeToPlay(Ad additionalItem) {
        boolean timeForPlay = false;
        Calendar c = Calendar.getInstance();

        int startH = Integer.valueOf(additionalItem.getValidHoursStart().split(":")[0].trim()).intValue();
        int startM = Integer.valueOf(additionalItem.getValidHoursStart().split(":")[1].trim()).intValue();
        int endH = Integer.valueOf(additionalItem.getValidHoursEnd().split(":")[0].trim()).intValue();
        int endM = Integer.valueOf(additionalItem.getValidHoursEnd().split(":")[1].trim()).intValue();

        if (startH == 0 && startM == 0 && endH == 0 && endM == 0) return false;

        // In the start hour, the minute must reach startM. If the end falls in the same hour, the
        // minute must also not pass endM.
        if (c.get(Calendar.HOUR_OF_DAY) == startH) {
            if (c.get(Calendar.MINUTE) >= startM) {
                if (c.get(Calendar.HOUR_OF_DAY) == endH) {
                    if (c.get(Calendar.MINUTE) <= endM) {
                        timeForPlay = true;
                    }
                }
                else {
                    timeForPlay = true;
                }
            }
        }
        else if (c.get(Calendar.HOUR_OF_DAY) > startH) {
            if (c.get(Calendar.HOUR_OF_DAY) < endH) {
                timeForPlay = true;
            }
            else if (c.get(Calendar.HOUR_OF_DAY) == endH) {
                if (c.get(Calendar.MINUTE) <= endM) {
                    timeForPlay = true;
                }
            }
            else if (c.get(Calendar.HOUR_OF_DAY) > endH && endH < startH) {
                timeForPlay = true;
            }
        }
        else if (c.get(Calendar.HOUR_OF_DAY) < startH) {
            if (endH < startH) {
                if (c.get(Calendar.HOUR_OF_DAY) < endH) {
                    timeForPlay = true;
                }
                else if (c.get(Calendar.HOUR_OF_DAY) == endH) {
                    if (c.get(Calendar.MINUTE) <= endM) {
                        timeForPlay = true;
                    }
                }
            }
        }
        return timeForPlay;
    }

    /**
     * The result starts from the year comparison. When the months are equal and the year test
     * passed, the day comparison decides. Otherwise the result is forced to false unless the
     * current month is later, or is earlier in a later year. For example, a premier on day 10 of a
     * month matches day 12 of that month in the same year, but not any day of the previous month.
     */
    public static boolean currentDateAfter(long premierDate) {
        Calendar c = Calendar.getInstance();
        Date d = new Date(premierDate);
        Calendar compareDate = Calendar.getInstance();
        compareDate.setTime(d);

        boolean temp = c.get(Calendar.YEAR) >= compareDate.get(Calendar.YEAR);

        if (temp && c.get(Calendar.MONTH) == compareDate.get(Calendar.MONTH)) {
            temp = c.get(Calendar.DAY_OF_MONTH) >= compareDate.get(Calendar.DAY_OF_MONTH);

        }
        else if (!(c.get(Calendar.MONTH) > compareDate.get(Calendar.MONTH)
                || (c.get(Calendar.MONTH) < compareDate.get(Calendar.MONTH)
                && c.get(Calendar.YEAR) > compareDate.get(Calendar.YEAR)))) {
            temp = false;
        }

        return temp;
    }

    /**
     * The \A delimiter matches only the start of the input, so one next() call returns the whole
     * stream as text. An empty stream yields an empty string.
     */
    public static String convertStreamToString(InputStream is) {
        Scanner s = null;
        try {
            s = new Scanner(is).useDelimiter("\\A");
            return s.next();

        } catch (NoSuchElementException e) {
            return "";
        }
    }

    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Writes two uppercase hex digits per byte, high nibble first. Masking with 0xFF maps negative
     * bytes to 0 to 255, so -1 becomes FF.
     */
    public static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v / 16];
            hexChars[j * 2 + 1] = hexArray[v % 16];
        }
        return new String(hexChars);
    }

    /**
     * If the url contains a slash, everything up to the first slash is dropped. The method then
     * returns the characters from index 2 up to the first 's', so x/ab123s.mp4 gives 123. Any
     * failure, such as no 's' or a null url, yields an empty string.
     */
    public static String localUrlToClipId(String url) {
        String clipId = "";
        try {
            if (url.lastIndexOf("/") >= 0) {
                url = url.substring(url.indexOf("/") + 1);
            }
            clipId = url.substring(2, url.indexOf("s"));
        }
        catch (Exception ignore) {}
        return clipId;
    }

    /**
     * On the main thread a cached answer is returned without any query. Other threads always query
     * and refresh the cache. A connection that is still being made counts as online.
     */
    public static boolean isOnline() {
        Context context = App.getInstance().getApplicationContext();

        Boolean isOnline = lastResultIsOnline;
        if (isInMainThread() && isOnline != null) {
            return isOnline.booleanValue();
        }
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = null;
        if (connMgr != null) {
            networkInfo = connMgr.getActiveNetworkInfo();
        }

        isOnline = networkInfo != null && networkInfo.isConnectedOrConnecting();
        lastResultIsOnline = isOnline;

        return lastResultIsOnline;
    }

    /**
     * Collects the stack traces of all threads. A thread's frames are kept only when withoutRegex
     * is set or a frame contains the package string checked below. Its name and state line is
     * added only for runnable or blocked threads.
     */
    public static void dumpThreads(String threadName, boolean withoutRegex) {
        Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
        StringBuilder sb = new StringBuilder("Thread Dump (thread count: " + map.size() + "): \n");
        for (Thread thread : map.keySet()) {
            sb = new StringBuilder("");
            if (thread.getState() == Thread.State.RUNNABLE || thread.getState() == Thread.State.BLOCKED) {
                sb.append("\nName: " + thread.getName() + ", State: " + thread.getState().name() + "\n");
            }
            boolean f = false | withoutRegex;
            for (StackTraceElement element : map.get(thread)) {
                if (element.toString().contains("privotia")) {
                    f = true;
                }
                sb.append("\t").append(element.toString()).append("\n");
            }
            if (f) {
                String str = sb.toString();
            }
        }
    }

    public static boolean isInMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Large video is needed when either display dimension exceeds 854 pixels, when the screen
     * counts as large, or when no window manager is available.
     */
    public static boolean needsLargeVideo() {
        WindowManager manager = (WindowManager) App.getInstance().getSystemService(Context.WINDOW_SERVICE);
        if (manager == null) {
            return true;
        }
        DisplayMetrics display = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(display);

        int width = display.widthPixels;
        int height = display.heightPixels;
        if (height > 854 || width > 854 || HoneycombUtil.isLargeScreen(App.getInstance().getResources().getConfiguration())) {
            return true;
        }

        return false;
    }
}
