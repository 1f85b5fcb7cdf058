/*
 * Builds tracking URLs for ad, banner, overlay, program-tile, branded-channel, clip, slot-detail
 * and app-start events and sends each one as a fire-and-forget HTTP request. Most track methods
 * assemble a path from a base URL, an action segment, the client version, the encoded device name
 * and ids, add network suffixes via appendGlobalParameters, then hand the result to pingUrl, which
 * queues it on one lazily started background HandlerThread. pingUrlInternal performs the request,
 * either through a plain connection with placeholder substitution (generateUrl) or through a
 * cookie-aware, redirect-checking connection, and stores failed or offline pings in the cache.
 * pingAndVerifyOfflineTrackings later replays those stored pings on an AsyncTask and marks them
 * pinged. Shared static state covers the device hash, the per-host lock map and the replay task's
 * running flag.
 */
package tv.privotia.android.util;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import javax.net.ssl.SSLException;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.controller.AppInfoController;
import tv.privotia.android.controller.StateController;
import tv.privotia.android.extra.ExtraManagerHelper;
import tv.privotia.android.playlist.data.Ad;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.playlist.data.Entry;
import tv.privotia.android.playlist.data.OfflineTracking;
import tv.privotia.android.playlist.data.Slot;
import tv.privotia.android.smartclip.TrackingEvent;
import tv.privotia.android.util.fabric.CrashlyticsHelper;

public class LiveTracker {

    /**
     * Device hash filled once by createHash; generateUrl reads it to fill ticker placeholders, so
     * it must be set before any URL that contains one is generated.
     */
    public static String hash;

    /**
     * Handler bound to sHandlerThread's looper; both are created together on the first pingUrl
     * call and then reused for every later ping.
     */
    public static Handler sHandler;
    public static HandlerThread sHandlerThread;

    public static final String COOKIE = "Cookie";

    /**
     * The base URLs below are built once, when the class initialises, from the live tracking host
     * of that moment, so a later host change does not reach them.
     */
    public static final String AD_TRACK_BASE_URL = ServerConfig
            .getLiveTrackingHost() + "at/";
    public static final String MIDROLL_TRACK_BASE_URL = ServerConfig
            .getLiveTrackingHost() + "mt/";
    public static final String EMBEDDED_TRACK_BASE_URL = ServerConfig
            .getLiveTrackingHost() + "em/";
    /**
     * Unlike the three ad base URLs above, the following base URLs are not final and can be
     * reassigned at run time.
     */
    public static String clipTrackBaseUrl = ServerConfig
            .getLiveTrackingHost() + "cv/";
    public static String bannerTrackBaseUrl = ServerConfig
            .getLiveTrackingHost() + "bt/";
    public static String programTileTrackBaseUrl = ServerConfig
            .getLiveTrackingHost() + "tt/";
    public static String appSponsorshipTrackBaseUrl = ServerConfig
            .getLiveTrackingHost() + "as/";
    public static String overlayTrackBaseUrl = ServerConfig
            .getLiveTrackingHost() + "oy/";


    /**
     * Client version, platform and encoded device name are also resolved once at class
     * initialisation and then reused as path segments in every tracking URL.
     */
    public static String versionClient = AppConfiguration.getInstance().getVersionName();

    public static String platform = HoneycombUtil.isTablet() ? "tab" : "phone";

    public static final String LOCATION_PROGRAM = "program";
    public static final String LOCATION_SLOTDETAIL = "slotdetail";

    public static final String BC_TRACK_BASE_URL = ServerConfig
            .getLiveTrackingHost() + "bc/";

    public static String deviceNameEncoded = getDeviceNameEncoded();

    /**
     * One lock object per host name, created on demand in openConnectionCheckRedirects; guarded by
     * o so that two threads never create different locks for the same host.
     */
    public static HashMap<String, Object> locks = new HashMap<String, Object>();
    public static final Object o = new Object();

    /**
     * Delay suffix appended to at/, mt/ and em/ URLs when first pinged; the offline replay strips
     * it and appends the real delay in seconds.
     */
    public static final String PARAM_ZERO_DELAY = "/0";
    /**
     * Milliseconds subtracted from each computed event time in computeEventList, so that an event
     * comes due slightly before its nominal offset.
     */
    public static final int LIVE_TRACKING_SLEEPTIME = 250;

    /**
     * Set while the offline replay task runs, so that a second call to
     * pingAndVerifyOfflineTrackings returns at once instead of starting another task; volatile
     * because the background task clears it.
     */
    public static volatile boolean sVerifyThreadRunning = false;

    /**
     * Appends "/platform/network" to the URL, where network is "wlan", "umts" or "offline" in that
     * order of checks. Example: ".../bt/c/..." becomes ".../bt/c/.../phone/wlan" on a phone on
     * WLAN. A null URL yields an empty string, not null.
     */
    public static String appendGlobalParameters(String url) {
        String result = "";
        if (url != null) {
            String networkType = "offline";
            if (Util.isWifiNoActiveCheck()) {
                networkType = "wlan";
            } else if (Util.isUMTS()) {
                networkType = "umts";
            }
            result = url + "/" + platform + "/" + networkType;
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static void computeEventList(Entry entry, long lifetime) {
        if (entry == null) {
            return;
        }
        // Sanitizing
        entry.newEventList();
        // Calculate
        List<Integer> offset = entry.getProgressTrackerValues();
        for (Integer i : offset) {
            // Check for sanity
            if (i >= 0 && i <= 100) {
                List<String> list = (List<String>) entry.getTracking().get(i);
                for (String s : list) {
                    TrackingEvent te = new TrackingEvent();
                    te.time = (int) (i * (lifetime / 100));
                    if (te.time > LIVE_TRACKING_SLEEPTIME) {
                        // Only times above 250 are reduced, so early events never turn negative;
                        // for example 100 stays 100.
                        te.time -= LIVE_TRACKING_SLEEPTIME; // Compensate sleep
                        // time
                    }
                    te.url = s;
                    entry.addEventList(te);
                }
            }
        }
    }

    /**
     * Runs only while hash is null or empty; after one success later calls do nothing.
     * Synchronized so that concurrent callers do not hash at the same time.
     */
    public synchronized static void createHash() {
        if (hash == null || hash.equals("")) {

            // Token combines the build fingerprint with the cached pid; Cache.getProps() must
            // already be available here.
            String token = Build.FINGERPRINT + Cache.getProps().getPid();
            Md5Hash md5Hash = new Md5Hash(token);
            try {
                // Any exception from hashing is swallowed and hash keeps its previous null or
                // empty value, so createHash can be retried.
                hash = md5Hash.makeMD5();
            } catch (Exception e) {
            }

        }
    }

    /**
     * Replaces placeholder strings taken from the entry in the URL: the timestamp marker with
     * current Unix seconds and the three ticker markers with the first 8 or 16 characters or the
     * whole hash. Markers that are null or empty are skipped. Any ticker marker present requires
     * hash to be set and long enough, or substring throws.
     */
    public static String generateUrl(Entry entry, String url) {
        if (entry.getTrackerTimeStamp() != null
                && entry.getTrackerTimeStamp().length() > 0) {
            if (url.contains(entry.getTrackerTimeStamp())) {
                // replace swaps every occurrence, not just the first; the contains check only
                // avoids building a timestamp string when there is none.
                url = url.replace(entry.getTrackerTimeStamp(),
                        "" + (int) (System.currentTimeMillis() / 1000));
            }
        }
        if (entry.getTrackerTicker8() != null
                && entry.getTrackerTicker8().length() > 0) {
            if (url.contains(entry.getTrackerTicker8())) {
                url = url.replace(entry.getTrackerTicker8(),
                        hash.substring(0, 8));
            }
        }
        if (entry.getTrackerTicker16() != null
                && entry.getTrackerTicker16().length() > 0) {
            if (url.contains(entry.getTrackerTicker16())) {
                url = url.replace(entry.getTrackerTicker16(),
                        hash.substring(0, 16));
            }
        }
        if (entry.getTrackerTicker32() != null
                && entry.getTrackerTicker32().length() > 0) {
            if (url.contains(entry.getTrackerTicker32())) {
                url = url.replace(entry.getTrackerTicker32(), hash);
            }
        }
        return url;
    }

    /**
     * Only opens the URLConnection object; no network traffic happens until the caller requests
     * the input stream.
     */
    public static URLConnection getConnection(String url) throws Exception {
        URL oURL = new URL(url);
        return oURL.openConnection();
    }

    /**
     * URL-encodes the device name as UTF-8 for use as one path segment; on encoding failure a
     * fixed marker string is used instead, so the URL structure stays intact.
     */
    public static String getDeviceNameEncoded() {

        String deviceName = "";

        try {
            deviceName = URLEncoder.encode(AppInfoController.getDeviceName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            deviceName = "DeviceNameEncodingError";
        }

        return deviceName;

    }

    /**
     * True only for a positive ad id whose cached ad exists and is flagged to be shown offline;
     * every other case returns false.
     */
    public static boolean isTrackOffline(int adId) {
        if (adId > 0) {
            Ad ad = Cache.getAd(adId);
            if (ad != null) {
                return ad.isShowInOffline();
            }
        }
        return false;
    }

    /**
     * Only the head of the event list is examined: if it is due (its time is at or below the given
     * playback time), its URL is returned and the event removed; otherwise null. At most one URL
     * per call. Example: head at 2250 and time 3000 returns its URL, time 2000 returns null.
     */
    public static String nextTrackingUrl(Entry entry, int time) {
        String result = null;
        if (entry != null && entry.getEventList() != null
                && entry.getEventList().isEmpty() == false) {
            TrackingEvent te = (TrackingEvent) entry.getEventList().get(0);
            if (te.time <= time) {
                result = te.url;
                entry.removeEventList(0);
            }
        }
        return result;
    }

    /**
     * Opens the connection under a per-host lock, records any Set-Cookie values, and follows HTTP
     * redirects by hand. Returns the stream of the final non-redirect response. A redirect without
     * a Location header, to a protocol other than http or https, or beyond the fifth throws
     * SecurityException.
     */
    public static InputStream openConnectionCheckRedirects(URLConnection c)
            throws IOException {
        boolean redir;
        InputStream input = null;
        int redirects = 0;
        do {
            redir = false;
            // Cookies are read again on every loop pass, so a cookie stored by readCookie on a
            // redirect response is sent along to the redirect target.
            String clipCookie = Cache.getProps().getSmartClipCookie();
            String checkCookie = Cache.getProps().getSmartClipCheckCookie();

            // The id cookie wins over the check cookie; only one of the two is ever sent.
            if (clipCookie != null && clipCookie.length() != 0) {
                c.setRequestProperty(COOKIE, clipCookie);
            } else if (checkCookie != null && checkCookie.length() != 0) {
                c.setRequestProperty(COOKIE, checkCookie);
            }

            if (c instanceof HttpURLConnection) {
                // do not follow redirects because we need to log the redirect
                // response cookie id
                ((HttpURLConnection) c).setInstanceFollowRedirects(false);
                // Five-second read and connect timeouts are applied only to HTTP connections;
                // other URLConnection types keep their defaults.
                c.setReadTimeout(5000);
                c.setConnectTimeout(5000);
            }

            Object lock;

            // Find-or-create of the host lock happens under the global lock o, so both the lookup
            // and the insert happen at once for each host.
            synchronized (o) {
                lock = locks.get(c.getURL().getHost());
                if (lock == null) {
                    lock = new Object();
                    locks.put(c.getURL().getHost(), lock);
                }
            }

            // Requests to the same host are serialised here; requests to different hosts can open
            // in parallel.
            synchronized (lock) {
                input = c.getInputStream();
            }

            // The boolean tells readCookie whether an id cookie was already sent, so that a plain
            // cookie does not overwrite it.
            readCookie(c, clipCookie != null && clipCookie.length() != 0);
            if (c instanceof HttpURLConnection) {
                HttpURLConnection httpConnection = (HttpURLConnection) c;
                int stat = httpConnection.getResponseCode();
                // Redirect statuses are 300 to 307 except 304 (not modified) and 306 (unused).
                // Example: a 302 with Location "/next" resolves against the current URL into an
                // absolute target.
                if ((stat >= 300) && (stat <= 307) && (stat != 306)
                        && (stat != HttpURLConnection.HTTP_NOT_MODIFIED)) {
                    URL base = httpConnection.getURL();
                    String loc = httpConnection.getHeaderField("Location");
                    URL target = null;
                    if (loc != null) {
                        // new URL(base, loc) resolves relative Location values against the current
                        // URL.
                        target = new URL(base, loc);
                    }
                    httpConnection.disconnect();
                    // Counting: redirects starts at 0 and rises after each followed hop, so five
                    // hops are followed and the sixth throws.
                    if ((target == null)
                            || !(target.getProtocol().equals("http") || target
                            .getProtocol().equals("https"))
                            || redirects >= 5) {
                        throw new SecurityException("illegal URL redirect");
                    }
                    redir = true;
                    c = target.openConnection();
                    redirects++;
                }
            }
        } while (redir);

        return input;
    }

    /**
     * Starts at most one replay task at a time: the synchronized check-and-set of the running flag
     * keeps two callers from both starting one. The flag is cleared when the task finishes or when
     * execute fails.
     */
    public synchronized static void pingAndVerifyOfflineTrackings() {
        if (sVerifyThreadRunning) {
            return;
        }
        sVerifyThreadRunning = true;
        // Works on a copy of the cached list, so that cache updates made during the loop do not
        // disturb iteration.
        @SuppressWarnings("unchecked")
        AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {
            @Override
            public Void doInBackground(
                    Void... params) {
                try {

                /*******
                 * Ping interested offline trackings
                 *******/
                ArrayList<OfflineTracking> list = new ArrayList<OfflineTracking>(
                        Cache.getAllOfflineTrackings());
                for (OfflineTracking oft : list) {

                    if (oft != null) {
                        // Already pinged entries are skipped; only pending ones are sent or
                        // expired.
                        if (oft.isPinged() == false) {
                            // Handle expired tracking request
                            if (oft.getTimestamp() < System
                                    .currentTimeMillis()
                                    - oft.getLifetime()) {
                                oft.setPinged(true);
                                Cache.updatePingedOfflineTracking(oft);
                            } else {
                                String url = oft.getUrl();
                                if (url != null
                                        && url.trim().length() != 0) {
                                    // Recalculate the delay based on
                                    // timestamp.
                                    if (url.startsWith(AD_TRACK_BASE_URL)
                                            || url.startsWith(MIDROLL_TRACK_BASE_URL)
                                            || url.startsWith(EMBEDDED_TRACK_BASE_URL)) {
                                        // Real delay in milliseconds since the tracking was
                                        // stored; sent in seconds. Example: stored 90500 ms ago,
                                        // ".../0" becomes ".../90".
                                        int diff = (int) (System.currentTimeMillis() - oft
                                                .getTimestamp());
                                        // Truncate zeros
                                        if (url.endsWith(PARAM_ZERO_DELAY)) {
                                            url = url.substring(0,
                                                    url.length()
                                                            - PARAM_ZERO_DELAY
                                                            .length());
                                        }
                                        // Add real calculated delay
                                        url = url + "/" + (diff / 1000);
                                    }
                                    InputStream input = null;
                                    try {
                                        // Same routing as pingUrlInternal: entries of type 14 use
                                        // a plain connection with placeholders filled, other
                                        // non-null types except 38 send nothing (input stays
                                        // null), and a null or type-38 entry goes through the
                                        // redirect-checking connection.
                                        if (oft.getEntry() != null && oft.getEntry().getType() != 38) {
                                            if (oft.getEntry().getType() == 14) {
                                                input = getConnection(
                                                        generateUrl(oft.getEntry(), url))
                                                        .getInputStream();
                                            }
                                        } else {
                                            URLConnection c = getConnection(url);
                                            input = openConnectionCheckRedirects(c);
                                        }

                                        if (input == null) {
                                            // No request was made, so the entry stays unpinged and
                                            // will be considered again on the next replay.
                                            continue;
                                        }
                                    } catch (FileNotFoundException ex) {
                                        /*
                                         * Except a 404 meaning the tracking
                                         * request is processed
                                         * successfully.
                                         */
                                        oft.setPinged(true);
                                        // A 404 surfaces as FileNotFoundException and is treated
                                        // as accepted, so the entry is marked pinged.
                                        Cache.updatePingedOfflineTracking(oft);
                                        continue;
                                    } catch (Exception ex) {
                                        // Any other failure leaves the entry unpinged for a later
                                        // replay.
                                        continue;
                                    }
                                    // Success is assumed once a stream is obtained; the body is
                                    // never read here.
                                    oft.setPinged(true);
                                    Cache.updatePingedOfflineTracking(oft);
                                    try {
                                        input.close();
                                    } catch (IOException e) {
                                        // ignore
                                    }

                                }
                            }
                        }
                    }
                }

                // Writes the whole list back after the loop, in addition to the per-entry updates
                // above.
                Cache.updatePingedOfflineTrackings(list);
                } finally {
                    // Cleared in finally so that an exception in the loop does not block future
                    // replays.
                    sVerifyThreadRunning = false;
                }
                return null;
            }
        };
        try {
            task.execute();
        } catch (Throwable t) {
            sVerifyThreadRunning = false;
            // execute can throw, for example if the task cannot be queued; the flag is reset so
            // that a later call can try again, and the error is sent to the crash reporter.
            CrashlyticsHelper.logException(t);
        }
    }

    /**
     * Synchronized so that only one HandlerThread is ever created; every ping is then run in post
     * order on that single thread, off the caller's thread.
     */
    public synchronized static void pingUrl(String url, Entry entry, boolean isTrackOffline) {
        if (sHandlerThread == null) {
            sHandlerThread = new HandlerThread("LiveTrackerThread");
            sHandlerThread.start();
            sHandler = new Handler(sHandlerThread.getLooper());
        }
        sHandler.post(new PingRunnalbe(url, entry, isTrackOffline));
    }

    /**
     * Runs on the tracking thread. Ignores blank URLs. When online it sends the request and treats
     * a 404 as success; when offline, or after an I/O error, it stores the ping as an offline
     * tracking if the entry has an offline URL, the URL is on one of two fixed hosts, or
     * isTrackOffline is set.
     */
    public static void pingUrlInternal(String url, Entry entry, boolean isTrackOffline) {
        if (url == null || url.trim().length() == 0) {
            return;
        }

        if (Util.isOnline()) {
            InputStream input = null;
            if (url.startsWith(AD_TRACK_BASE_URL)
                    || url.startsWith(MIDROLL_TRACK_BASE_URL)
                    || url.startsWith(EMBEDDED_TRACK_BASE_URL)) {
                // Ad, midroll and embedded URLs get a zero delay segment on first sending; the
                // offline replay swaps it for the real delay.
                url = url + PARAM_ZERO_DELAY;
            }
            try {
                // For a non-null entry, only type 14 is sent, after placeholders are filled; any
                // other type except 38 sends nothing. Null or type-38 entries use cookies and
                // redirect checks.
                if (entry != null && entry.getType() != 38) {
                    if (entry.getType() == 14) {
                        input = getConnection(generateUrl(entry, url))
                                .getInputStream();
                    }
                } else {
                    URLConnection c = getConnection(url);
                    input = openConnectionCheckRedirects(c);
                }

                if (input != null) {
                    // Reads a single byte and then closes in finally; the response body is
                    // otherwise ignored.
                    input.read();
                }
            } catch (SSLException ex) {
                // SSL failures are handled only for the live tracking host: the error is logged,
                // plain HTTP is switched on in preferences, and the URL, reshaped by prepareUrl,
                // is stored for replay.
                if (url.startsWith(ServerConfig.getLiveTrackingHost())) {
                    CrashlyticsHelper.logException(ex);
                    PreferenceManager.setUsePlainHttp(true);
                    // Store in offline tracking.
                    Cache.addOfflineTracking(new OfflineTracking(ServerConfig.prepareUrl(url), entry));
                }
            } catch (FileNotFoundException ex) {
                /*
                 * Except a 404 meaning the tracking request is processed
                 * successfully.
                 */
            } catch (IOException e) {
                /*
                 * Store in offline tracking.
                 */
                if (entry != null && entry.getOfflineUrl().length() > 0
                        || url.contains("tracking-server.example/")
                        || url.contains("ad.slc-platform.com/")
                        || isTrackOffline) {
                    // The condition groups as (entry non-null and offline URL non-empty) or host
                    // match or isTrackOffline, so a null entry still qualifies through the other
                    // two terms.
                    Cache.addOfflineTracking(new OfflineTracking(url, entry));
                }
            } catch (Exception ex) {
                // Other exceptions are swallowed and the ping is neither retried nor stored.
                if (AppInfoController.IS_DEBUG) {
                    String message = "ping " + url;
                }
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        } else if (entry != null && entry.getOfflineUrl().length() > 0
                || url.contains("tracking-server.example/")
                || url.contains("ad.slc-platform.com/")
                || isTrackOffline) {
            // Store in offline tracking.
            Cache.addOfflineTracking(new OfflineTracking(url, entry));
        }
    }

    /**
     * Walks response header keys from index 1 until a null key and parses each Set-Cookie value:
     * the part before the first ';' is the cookie, the part before its first '=' is the key.
     * Example: "id=abc; Path=/" gives cookie "id=abc" and key "id".
     */
    public static void readCookie(URLConnection c, boolean isCookie) {
        for (int i = 1; ; i++) {
            String header = c.getHeaderFieldKey(i);
            if (header == null) {
                break;
            }
            if (header.equalsIgnoreCase("Set-Cookie")) {
                if (c.getHeaderField(i) != null) {
                    StringTokenizer st = new StringTokenizer(
                            c.getHeaderField(i), ";");

                    if (st.hasMoreTokens()) {
                        String cookie = st.nextToken();

                        st = new StringTokenizer(cookie, "=");

                        if (st.hasMoreTokens()) {
                            String key = st.nextToken();
                            // An "id" cookie becomes the clip cookie and clears the check cookie,
                            // and any later cookie in the same response is then ignored because
                            // isCookie is now true.
                            if ("id".equals(key)) {
                                Cache.getProps().setSmartClipCookie(cookie);
                                Cache.getProps().setSmartClipCheckCookie("");
                                Cache.updateAppValues();
                                isCookie = true;
                            } else if (!isCookie) {
                                Cache.getProps().setSmartClipCookie("");
                                Cache.getProps().setSmartClipCheckCookie(cookie);
                                Cache.updateAppValues();
                            }
                        }

                    }

                }
            }
        }
    }

    /**
     * Builds an ad, midroll or embedded tracking URL for the given action segment. Missing slot or
     * entry id becomes "0" and program id -1 becomes 0. Example for a preroll: at/ + subPart +
     * version/device/slot/ad/program, then the global parameters.
     */
    public static void trackAd(String subPart, int programId, Clip clip,
                               StateController.AdType adType, boolean isTrackOffline) {
        String url = "";
        String slotId = "0";
        String adId = "0";
        if (clip != null) {
            if (clip.getSlotId() != null) {
                slotId = clip.getSlotId();
            }
            if (clip.getEntry() != null && (clip.getEntry().getId() != null)
                    && (clip.getEntry().getId().length() > 0)) {
                adId = clip.getEntry().getId();
            }
        }

        if (programId == -1) {
            programId = 0;
        }

        String baseUrl = "";

        // Preroll and presenter clips use the ad base, midroll and presenter-mid clips use the
        // midroll base, and any other type builds the full embedded path here with a fixed catalog
        // segment.
        if (StateController.AdType.PREROLL_CLIP == adType || StateController.AdType.PRESENTER_CLIP == adType) {
            baseUrl = AD_TRACK_BASE_URL;
        } else if (StateController.AdType.MIDROLL_CLIP == adType || StateController.AdType.PRESENTER_MID_CLIP == adType) {
            baseUrl = MIDROLL_TRACK_BASE_URL;
        } else {
            baseUrl = EMBEDDED_TRACK_BASE_URL + subPart + versionClient + "/" + deviceNameEncoded + "/" +
                    "catalog_discover_top" + "/" + programId;
        }

        if (StateController.AdType.EMBEDDED_CLIP != adType) {
            url = baseUrl + subPart + versionClient + "/" + deviceNameEncoded +
                    "/" + slotId + "/"
                    + adId + "/" + programId;
        } else {
            // For an embedded clip the path built above is already complete, without slot and ad
            // ids.
            url = baseUrl;
        }

        pingUrl(appendGlobalParameters(url), null, isTrackOffline);
    }

    /**
     * Sends a cancel ping at/cnl/version/device/slot/ad/program/reason. A null clip gives "0/0";
     * an empty reason is replaced with the fixed "unkown" segment.
     */
    public static void trackAdCancel(int programId, Clip clip,
                                     String reason, boolean isTrackOffline) {
        String url = AD_TRACK_BASE_URL + "cnl/" + versionClient + "/"
                + deviceNameEncoded + "/";
        if (clip != null) {
            if (clip.getSlotId() != null) {
                url += clip.getSlotId();
            } else {
                url += "0";
            }
            url += "/";
            if (clip.getEntry() != null && (clip.getEntry().getId() != null)
                    && (clip.getEntry().getId().length() > 0)) {
                url += clip.getEntry().getId();
            } else {
                url += "0";
            }
        } else {
            url += "0" + "/" + "0";
        }

        if (programId == -1) {
            programId = 0;
        }
        url += "/" + programId + "/";
        if (reason != null && reason.length() > 0) {
            url += reason;
        } else {
            url += "unkown";
        }

        pingUrl(appendGlobalParameters(url), null, isTrackOffline);
    }

    /**
     * Sends a click: preroll and presenter types go through trackAd with "c/", every other type
     * goes through trackMidroll with its position values.
     */
    public static void trackAdClick(int programId, Clip clip, StateController.AdType adType, int trackPos, int currentPos, boolean isTrackOffline) {
        if (adType == StateController.AdType.PREROLL_CLIP || adType == StateController.AdType.PRESENTER_CLIP) {
            trackAd("c/", programId, clip, adType, isTrackOffline);
        } else {
            trackMidroll("c/", programId, clip, trackPos, currentPos, isTrackOffline);
        }
    }

    /**
     * Pings at/op/.../slot/ad/state only when some possible ad of the clip's slot has a cached
     * entry of type 38 or 14; otherwise nothing is sent. clip.getSlot() must not be null. State
     * true is sent as "1", false as "0".
     */
    public static void trackAdOpportunity(Clip clip, boolean state, boolean isTrackOffline) {
        if (clip == null) {
            return;
        }
        boolean trackingEnabled = false;

        for (String possibleAdId : clip.getSlot().getPossibleAdvList()) {
            Ad ad = Cache.getAd(possibleAdId);
            if (ad != null) {
                Entry adEntry = ad.getEntry();
                if (adEntry != null && (adEntry.getType() == 38 || adEntry.getType() == 14)) {
                    trackingEnabled = true;
                    // The first matching ad is enough, so the loop stops there.
                    break;
                }
            }
        }

        String stateAsString = "0";
        if (state) {
            stateAsString = "1";
        }
        if (trackingEnabled) {


            String slotId = "0";
            String adId = "0";
            if (clip != null) {
                if (clip.getSlotId() != null) {
                    slotId = clip.getSlotId();
                }
                if (clip.getEntry() != null && (clip.getEntry().getId() != null)
                        && (clip.getEntry().getId().length() > 0)) {
                    adId = clip.getEntry().getId();
                }
            }


            String url = AD_TRACK_BASE_URL + "op/" + versionClient + "/" +
                    deviceNameEncoded + "/" + slotId + "/" +
                    adId + "/" + stateAsString;
            pingUrl(appendGlobalParameters(url), null, isTrackOffline);
        }
    }

    /**
     * The request error, timeout, select and empty-response methods differ only in the action
     * segment passed to trackAd.
     */
    public static void trackAdRequestError(
            int programId, Clip clip, StateController.AdType adType, boolean isTrackOffline) {
        trackAd("rf/", programId, clip, adType, isTrackOffline);
    }

    public static void trackAdRequestTimeout(
            int programId, Clip clip, StateController.AdType adType, boolean isTrackOffline) {
        trackAd("rt/", programId, clip, adType, isTrackOffline);
    }

    public static void trackAdSelect(int programId, Clip clip,
                                     StateController.AdType adType, boolean isTrackOffline) {
        trackAd("rs/", programId, clip, adType, isTrackOffline);
    }

    /**
     * Like trackAd with the "url/" action, but the inline flag ("/1/" or "/0/") and the
     * URL-encoded target URL follow the global parameters. An empty or null target URL is sent as
     * "unknown".
     */
    public static void trackAdUrlSelect(int programId, Clip clip,
                                        StateController.AdType adType, boolean isInlineAd, String url, boolean isTrackOffline) {

        String baseUrl = "";
        String slotId = "0";
        String adId = "0";
        if (clip != null) {
            if (clip.getSlotId() != null) {
                slotId = clip.getSlotId();
            }
            if (clip.getEntry() != null && (clip.getEntry().getId() != null)
                    && (clip.getEntry().getId().length() > 0)) {
                adId = clip.getEntry().getId();
            }
        }


        if (programId == -1) {
            programId = 0;
        }
        if (url == null || url.length() == 0) {
            url = "unknown";
        }

        String inline = "/0/";
        if (isInlineAd) {
            inline = "/1/";
        }

        if (adType == StateController.AdType.PREROLL_CLIP || adType == StateController.AdType.PRESENTER_CLIP) {
            baseUrl = AD_TRACK_BASE_URL;
        } else if (adType == StateController.AdType.MIDROLL_CLIP || StateController.AdType.PRESENTER_MID_CLIP == adType) {
            baseUrl = MIDROLL_TRACK_BASE_URL;
        } else {
            baseUrl = EMBEDDED_TRACK_BASE_URL + "url/" + versionClient + "/" + deviceNameEncoded + "/" +
                    "catalog_discover_top" + "/" + programId;
        }

        if (StateController.AdType.EMBEDDED_CLIP != adType) {
            baseUrl += "url/" + versionClient + "/" +
                    deviceNameEncoded + "/" + slotId + "/"
                    + adId + "/" + programId;
        }
        // Global parameters come before the inline flag, so the network type segment sits in the
        // middle of the URL, not at its end.
        baseUrl = appendGlobalParameters(baseUrl) + inline;

        // encode the url.
        url = WebUtil.doUrlEncode(url);

        pingUrl(baseUrl + url, null, isTrackOffline);
    }

    /**
     * Sends an impression through trackAd or trackMidroll as for clicks, and also reports a
     * video-view start with the program id to ExtraManagerHelper.
     */
    public static void trackAdView(int programId, Clip clip,
                                   StateController.AdType adType, int trackPos, int currentPos, boolean isTrackOffline) {
        if (adType == StateController.AdType.PREROLL_CLIP || adType == StateController.AdType.PRESENTER_CLIP) {
            trackAd("i/", programId, clip, adType, isTrackOffline);
        } else {
            trackMidroll("i/", programId, clip, trackPos, currentPos, isTrackOffline);
        }
        ExtraManagerHelper.getInstance().tackAppboyVideoViewStart(programId + "");
    }

    /**
     * Sends a view error. isAd is checked before isBreak, so an ad wins when both are set; neither
     * selects the embedded path, which already ends with the error code. With direct set, only the
     * base is sent, without ve/ and ids. An empty error code becomes "0" and is URL-encoded.
     */
    public static void trackAdViewError(Clip clip, int programId,
                                        String errorCode, boolean isAd, boolean isBreak, boolean direct, boolean isTrackOffline) {
        String slotId = "0";
        String adId = "0";
        if (clip != null) {
            if (clip.getSlotId() != null) {
                slotId = clip.getSlotId();
            }
            if (clip.getEntry() != null && (clip.getEntry().getId() != null)
                    && (clip.getEntry().getId().length() > 0)) {
                adId = clip.getEntry().getId();
            }
        }

        if (programId == -1) {
            programId = 0;
        }

        if (errorCode == null || errorCode.length() == 0) {
            errorCode = "0";
        }
        errorCode = URLEncoder.encode(errorCode);

        String baseUrl = "";
        if (isAd) {
            baseUrl = AD_TRACK_BASE_URL;
        } else if (isBreak) {
            baseUrl = MIDROLL_TRACK_BASE_URL;
        } else {
            baseUrl = EMBEDDED_TRACK_BASE_URL + "ve/" + versionClient + "/" +
                    deviceNameEncoded + "/" + "catalog_discover_top" + "/" +
                    programId + "/" + errorCode;
        }


        String url = "";
        if (!direct) {
            url += baseUrl + "ve/" + versionClient + "/" +
                    deviceNameEncoded + "/" + slotId + "/"
                    + adId + "/" + programId + "/" + errorCode;
        } else {
            url = baseUrl;
        }

        pingUrl(appendGlobalParameters(url), null, isTrackOffline);
    }

    /**
     * Builds as/ + subpart + version/device/program; the click and impression methods below only
     * choose the subpart.
     */
    public static void trackAppSponsorship(String subpart, int programId, boolean isTrackOffline) {

        if (programId == -1) {
            programId = 0;
        }
        String url = appSponsorshipTrackBaseUrl + subpart + versionClient + "/" + deviceNameEncoded + "/" + programId;
        pingUrl(appendGlobalParameters(url), null, isTrackOffline);

    }

    public static void trackAppSponsorshipClick(int programId, boolean isTrackOffline) {
        trackAppSponsorship("c/", programId, isTrackOffline);
    }

    public static void trackAppSponsorshipImpression(int programId, boolean isTrackOffline) {
        trackAppSponsorship("i/", programId, isTrackOffline);
    }

    /**
     * App-start ping: device, SDK level, OS release, version, internal folder path and external
     * storage path (each URL-encoded), then "1" or "0" for whether the SD card can be changed.
     */
    public static void trackAppStart(boolean isTrackOffline) {

        String url = ServerConfig.getLiveTrackingHost()
                + "app/start/" + deviceNameEncoded + "/"
                + Build.VERSION.SDK_INT + "/"
                + WebUtil.doUrlEncode(Build.VERSION.RELEASE)
                + "/" + versionClient + "/" + WebUtil.doUrlEncode(ChangeSdCard.getInternFolder().getAbsolutePath()) + "/"
                + WebUtil.doUrlEncode(ChangeSdCard.checkAndGetExternalStoragePath()) + "/";
        // 0 or 1 for changeable sdcard is available
        if (ChangeSdCard.isChangeSdCard()) {
            url = url + "1";
        } else {
            url = url + "0";
        }

        pingUrl(appendGlobalParameters(url), null, isTrackOffline);
    }

    /**
     * Builds bt/ + action + version/device/slot/program/provider, appends the global parameters,
     * then "/1/" or "/0/" for the top area and the location word. Empty slot becomes "0", empty
     * provider "unknownProvider".
     */
    public static void trackBanner(String action, String slotId,
                                   int programId, String provider, boolean isWkAreaTop, boolean isSlotDetail, boolean isTrackOffline) {
        String slot = "0";
        if (slotId != null && slotId.length() != 0) {
            slot = slotId;
        }
        if (programId == -1) {
            programId = 0;
        }
        String providerName = "unknownProvider";
        if (provider != null && provider.length() != 0) {
            providerName = provider;
        }

        String url = bannerTrackBaseUrl + action + versionClient + "/" + deviceNameEncoded + "/" + slot + "/" + programId + "/" + providerName;
        url = appendGlobalParameters(url);
        if (isWkAreaTop) {
            url = url + "/1/";
        } else {
            url = url + "/0/";
        }

        if (isSlotDetail) {
            url = url + LOCATION_SLOTDETAIL;
        } else {
            url = url + LOCATION_PROGRAM;
        }
        pingUrl(url, null, isTrackOffline);
    }

    public static void trackBannerClick(int programId, String slotId,
                                        String provider, boolean isWkAreaTop, boolean isSlotDetail, boolean isTrackOffline) {
        trackBanner("c/", slotId, programId, provider, isWkAreaTop, isSlotDetail, isTrackOffline);
    }

    public static void trackBannerSelect(int programId, String slotId,
                                         String provider, boolean isWkAreaTop, boolean isSlotDetail, boolean isTrackOffline) {
        trackBanner("rs/", slotId, programId, provider, isWkAreaTop, isSlotDetail, isTrackOffline);
    }

    public static void trackBannerView(int programId, String slotId,
                                       String provider, boolean isWkAreaTop, boolean isSlotDetail, boolean isTrackOffline) {
        trackBanner("i/", slotId, programId, provider, isWkAreaTop, isSlotDetail, isTrackOffline);
    }

    /**
     * Branded-channel click: the encoded web view URL is appended after the global parameters; an
     * empty one is sent as "unknown" and an empty channel id as "0".
     */
    public static void trackBrandedChannelClick(String brandedChannelId, int programId, String webviewRequestUrl, boolean isTrackOffline) {

        if (programId == -1) {
            programId = 0;
        }

        if (brandedChannelId == null || brandedChannelId.length() == 0) {
            brandedChannelId = "0";
        }

        if (webviewRequestUrl == null || webviewRequestUrl.length() == 0) {
            webviewRequestUrl = "unknown";
        }

        String url = BC_TRACK_BASE_URL
                + "c/" + versionClient + "/"
                + deviceNameEncoded + "/"
                + brandedChannelId + "/" + programId;
        url = appendGlobalParameters(url);
        url = url + "/" + WebUtil.doUrlEncode(webviewRequestUrl);

        pingUrl(url, null, isTrackOffline);

    }

    /**
     * Same path as the click but with "i/" and without the web view URL segment.
     */
    public static void trackBrandedChannelImpression(String brandedChannelId, int programId, boolean isTrackOffline) {

        if (programId == -1) {
            programId = 0;
        }

        if (brandedChannelId == null || brandedChannelId.length() == 0) {
            brandedChannelId = "0";
        }

        String url = BC_TRACK_BASE_URL
                + "i/" + versionClient + "/"
                + deviceNameEncoded + "/"
                + brandedChannelId + "/" + programId;
        url = appendGlobalParameters(url);

        pingUrl(url, null, isTrackOffline);
    }

    /**
     * Create a tacking url for a opened content
     *
     * @param id              id of the video
     * @param clipSlotId      slot id of the clip
     * @param isTrackOffline  store the tracking offline if it cannot be sent
     */
    public static void trackClipView(String id, String clipSlotId, boolean isTrackOffline) {
        // Empty or null ids are sent as "0" so that every path segment is present.
        if (id == null || id.length() == 0) {
            id = "0";
        }
        if (clipSlotId == null || clipSlotId.length() == 0) {
            clipSlotId = "0";
        }

        String url = clipTrackBaseUrl + "i/" + versionClient + "/" + deviceNameEncoded + "/" + id + "/" + clipSlotId;
        url = appendGlobalParameters(url);
        pingUrl(url, null, isTrackOffline);
        // Also reports a video-view start with the clip id, as trackAdView does with the program
        // id.
        ExtraManagerHelper.getInstance().tackAppboyVideoViewStart(id);
    }

    public static void trackEmptyAdResponse(int programId, Clip clip,
                                            StateController.AdType adType, boolean isTrackOffline) {
        trackAd("re/", programId, clip, adType, isTrackOffline);
    }

    /**
     * Always passes isSlotDetail true, so empty banner responses are tagged with the slot-detail
     * location.
     */
    public static void trackEmptyBannerResponse(int programId, String slotId, String provider, boolean isWkAreaTop, boolean isTrackOffline) {
        trackBanner("re/", slotId, programId, provider, isWkAreaTop, true, isTrackOffline);
    }

    // ================================================================================
    // MIDROLL ADS
    // ================================================================================
    public static void trackMidroll(String subpart, int programId, Clip clip,
                                    int trackPos, int currentPos, boolean isTrackOffline) {
        // Midroll URL: mt/ + subpart + version/device/slot/ad/program, then global parameters,
        // then track position and current position.
        String baseUrl = MIDROLL_TRACK_BASE_URL;
        String slotId = "0";
        String adId = "0";
        if (clip != null) {
            if (clip.getSlotId() != null) {
                slotId = clip.getSlotId();
            }
            if (clip.getEntry() != null && (clip.getEntry().getId() != null)
                    && (clip.getEntry().getId().length() > 0)) {
                adId = clip.getEntry().getId();
            }
        }

        if (programId == -1) {
            programId = 0;
        }

        String url = "";

        url += baseUrl + subpart + versionClient + "/" + deviceNameEncoded +
                "/" + slotId + "/" + adId + "/" + programId;

        url = appendGlobalParameters(url);

        url += "/" + trackPos + "/" + currentPos;

        pingUrl(url, null, isTrackOffline);

    }

    /**
     * Abort ping under mt/hlt/; the program comes before slot and ad here, unlike trackMidroll.
     * Reason and current position are appended after the global parameters.
     */
    public static void trackMidrollAbort(int programId, String slotId, String adId, int trackPos, int currentPos, String reason, boolean isTrackOffline) {
        if (programId == -1) {
            programId = 0;
        }

        if (slotId == null || slotId.length() == 0) {
            slotId = "0";
        }
        if (adId == null || adId.length() == 0) {
            adId = "0";
        }
        String url = MIDROLL_TRACK_BASE_URL + "hlt/" + versionClient + "/" + deviceNameEncoded +
                "/" + programId + "/" + slotId + "/" + adId + "/" + trackPos;

        url = appendGlobalParameters(url);
        url += reason + "/" + currentPos;

        pingUrl(url, null, isTrackOffline);

    }

    public static void trackMidrollCounterEnd(int programId, String slotId, String adId, int currentPos, boolean isTrackOffline) {
        trackMidrollEvent("ecd/", programId, slotId, adId, currentPos, isTrackOffline);
    }

    public static void trackMidrollCounterStart(int programId, String slotId, String adId, int currentPos, boolean isTrackOffline) {
        trackMidrollEvent("scd/", programId, slotId, adId, currentPos, isTrackOffline);
    }

    /**
     * Shared by the counter start ("scd/") and end ("ecd/") pings; the current position precedes
     * the global parameters here.
     */
    public static void trackMidrollEvent(String subPart, int programId, String slotId, String adId, int currentPos, boolean isTrackOffline) {
        if (programId == -1) {
            programId = 0;
        }

        if (slotId == null || slotId.length() == 0) {
            slotId = "0";
        }
        if (adId == null || adId.length() == 0) {
            adId = "0";
        }

        String url = MIDROLL_TRACK_BASE_URL + subPart + versionClient + "/" + deviceNameEncoded +
                "/" + programId + "/" + slotId + "/" + adId + "/" + currentPos;

        url = appendGlobalParameters(url);

        pingUrl(url, null, isTrackOffline);
    }

    /**
     * Select ping without a program id: mt/sel/version/device/slot/ad/position plus global
     * parameters.
     */
    public static void trackMidrollSelect(String slotId, String adId, int currentPos, boolean isTrackOffline) {
        if (slotId == null || slotId.length() == 0) {
            slotId = "0";
        }
        if (adId == null || adId.length() == 0) {
            adId = "0";
        }
        String url = MIDROLL_TRACK_BASE_URL + "sel/" + versionClient + "/" + deviceNameEncoded +
                "/" + slotId + "/" + adId + "/" + currentPos;

        url = appendGlobalParameters(url);

        pingUrl(url, null, isTrackOffline);

    }

    // ================================================================================
    // OVERLAY
    // ================================================================================

    public static void trackOverlayClick(int programId, String slotId, String adId, int overlayId, boolean isSlotDetail, boolean isTrackOffline) {

        if (programId == -1) {
            programId = 0;
        }

        if (slotId == null || slotId.length() == 0) {
            slotId = "0";
        }
        if (adId == null || adId.length() == 0) {
            adId = "0";
        }

        String url = overlayTrackBaseUrl + "c/" + versionClient + "/"
                + deviceNameEncoded + "/" + programId + "/"
                + slotId + "/" + adId + "/" + overlayId;

        url = appendGlobalParameters(url);

        // The flag is written twice ("/1/1/" or "/0/0/") and the location segment is always
        // "program" in both branches.
        if (isSlotDetail) {
            url = url + "/1/1/" + LOCATION_PROGRAM;
        } else {
            url = url + "/0/0/" + LOCATION_PROGRAM;
        }

        pingUrl(url, null, isTrackOffline);

    }

    /**
     * Same layout as the overlay click but with "i/" and no overlay id; isTop chooses the doubled
     * flag.
     */
    public static void trackOverlayImpression(int programId, String slotId, String adId, boolean isTop, boolean isTrackOffline) {

        if (programId == -1) {
            programId = 0;
        }

        if (slotId == null || slotId.length() == 0) {
            slotId = "0";
        }
        if (adId == null || adId.length() == 0) {
            adId = "0";
        }

        String url = overlayTrackBaseUrl + "i/" + versionClient + "/"
                + deviceNameEncoded + "/" + programId + "/"
                + slotId + "/" + adId;

        url = appendGlobalParameters(url);

        if (isTop) {
            url = url + "/1/1/" + LOCATION_PROGRAM;
        } else {
            url = url + "/0/0/" + LOCATION_PROGRAM;
        }

        pingUrl(url, null, isTrackOffline);

    }

    // ================================================================================
    // Program-Tile
    // ================================================================================

    public static void trackProgramTileClick(Slot slot,
                                             String adType, boolean isTrackOffline) {

        // A null ad type becomes empty, so that "{action}" and the URL segment are replaced with
        // nothing instead of "null".
        if (adType == null) {
            adType = "";
        }

        // Client tracking
        String url = slot.getTrackingUrl();
        // A slot tracking URL has its "{action}" placeholder filled; without one, the ad whose id
        // is the slot id with every "c" removed supplies its tracking URL.
        if (url != null && url.length() > 0) {
            url = url.replace("{action}", adType);
        } else {
            Ad ad = Cache.getAd(slot.getId().replace("c", ""));
            if (ad != null) {
                url = ad.getTrackingUrl();
            }
        }
        // The client tracking ping is optional; the live-tracking ping below is sent in every
        // case.
        if (url != null && url.length() > 0) {
            pingUrl(url, null, isTrackOffline);
        }

        // Live-Tracking
        url = programTileTrackBaseUrl + "c/" + versionClient + "/"
                + deviceNameEncoded + "/" + slot.getId() + "/" + adType;

        url = appendGlobalParameters(url);

        pingUrl(url, null, isTrackOffline);

        // Records the click in the general tracker as well, with the slot id and ad type.
        Tracker.addTrackingDataEventClientUsageProgramTile("CLICK", slot.getId(), adType);
    }

    public static void trackProgramTileImpression(
            Slot slot, boolean isTrackOffline) {
        // Client tracking
        String url = slot.getTrackingUrl();
        if (url == null || url.length() <= 0) {
            try {
                // Slot ids that do not parse as an int after removing "c" throw here; the catch
                // skips the fallback, leaving url empty or null.
                int adId = Integer.parseInt(slot.getId().replace("c", ""));
                Ad ad = Cache.getAd(adId);
                if (ad != null) {
                    url = ad.getImpressionTrackingUrl();
                }
            } catch (Exception e) {
                // Ignore
            }
        }
        if (url != null && url.length() > 0) {
            pingUrl(url, null, isTrackOffline);
        }

        // Live-Tracking
        url = programTileTrackBaseUrl + "i/" + versionClient + "/"
                + deviceNameEncoded + "/" + slot.getId();

        url = appendGlobalParameters(url);

        pingUrl(url, null, isTrackOffline);

        // Records the impression in the general tracker with an empty ad type.
        Tracker.addTrackingDataEventClientUsageProgramTile("IMPRESSION", slot.getId(), "");
    }

    //SlotDetails page impression -> add track imp
    public static void trackSlotDetailsPageImp(String slotId, boolean isTrackOffline) {

        if (slotId == null || slotId.length() == 0) {
            slotId = "0";
        }

        String url = ServerConfig.getLiveTrackingHost()
                + "sd/i/" + versionClient + "/"
                + deviceNameEncoded + "/"
                + slotId;
        url = appendGlobalParameters(url);

        pingUrl(url, null, isTrackOffline);

    }

    /**
     * Carries one ping's arguments onto the tracking thread; run simply calls pingUrlInternal with
     * them.
     */
    public static class PingRunnalbe implements Runnable {
        public String url;
        public Entry entry;
        public boolean offline;

        public PingRunnalbe(String url, Entry entry, boolean offline) {
            this.url = url;
            this.entry = entry;
            this.offline = offline;
        }

        @Override
        public void run() {
            pingUrlInternal(url, entry, offline);
        }
    }
}
