// Stand-in for Firebase Remote Config (firebase-config): com.google.firebase.remoteconfig.FirebaseRemoteConfig.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

/**
 * Config values: the activated fetched ones, else the in-app defaults (an XML resource of
 * {@code <defaultsMap><entry><key/><value/></entry>...}), else "", 0 or false. The published
 * values that fetch() reads stand in a Java properties file named by the system property
 * {@value #TEMPLATE_PROPERTY}; without it nothing is published. Outside developer mode at most
 * five fetches an hour reach it; more fail with a throttled exception.
 */
public class FirebaseRemoteConfig {

    static final String TEMPLATE_PROPERTY = "firebase.remoteconfig.template";
    private static final int FETCHES_PER_HOUR = 5;
    private static final long HOUR_MILLIS = 60 * 60 * 1000;
    private static FirebaseRemoteConfig instance;

    private final Context context;
    private final Map<String, String> defaults = new HashMap<>();
    private final LinkedList<Long> fetchTimes = new LinkedList<>();
    private Map<String, String> activated = Collections.emptyMap();
    private Map<String, String> fetched;
    private long lastFetchMillis = -1;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public synchronized void setDefaults(int resourceId) {
        XmlResourceParser parser = context.getResources().getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    } else if ("key".equals(tag)) {
                        key = "";
                    } else if ("value".equals(tag)) {
                        value = "";
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key += parser.getText();
                    } else if ("value".equals(tag)) {
                        value += parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null && value != null) {
                        defaults.put(key.trim(), value);
                    }
                    tag = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e("FirebaseRemoteConfig", "Could not read the defaults resource", e);
        } finally {
            parser.close();
        }
    }

    /** Succeeds at once while the last fetch is younger than cacheExpirationSeconds. */
    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        long now = System.currentTimeMillis();
        if (lastFetchMillis >= 0 && now - lastFetchMillis < cacheExpirationSeconds * 1000) {
            return Tasks.forResult(null);
        }
        if (!settings.isDeveloperModeEnabled()) {
            while (!fetchTimes.isEmpty() && now - fetchTimes.getFirst() >= HOUR_MILLIS) {
                fetchTimes.removeFirst();
            }
            if (fetchTimes.size() >= FETCHES_PER_HOUR) {
                return Tasks.forException(new FirebaseRemoteConfigFetchThrottledException(fetchTimes.getFirst() + HOUR_MILLIS));
            }
        }
        fetchTimes.addLast(now);
        // The published values are read here on the calling thread, so the task this method
        // returns has already completed when it returns, whereas the library's fetch completes
        // later, off the caller's thread.
        try {
            fetched = readPublishedValues();
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        lastFetchMillis = now;
        return Tasks.forResult(null);
    }

    /** Makes the last fetched values current; false when there is nothing new to activate. */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        activated = fetched;
        fetched = null;
        return true;
    }

    public synchronized String getString(String key) {
        String value = valueOf(key);
        return value == null ? "" : value;
    }

    public synchronized boolean getBoolean(String key) {
        String value = valueOf(key);
        return value != null && value.trim().toLowerCase().matches("1|true|t|yes|y|on");
    }

    public synchronized long getLong(String key) {
        String value = valueOf(key);
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String valueOf(String key) {
        String value = activated.get(key);
        return value != null ? value : defaults.get(key);
    }

    private static Map<String, String> readPublishedValues() throws IOException {
        Map<String, String> values = new HashMap<>();
        String file = System.getProperty(TEMPLATE_PROPERTY);
        if (file != null) {
            Properties properties = new Properties();
            try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
                properties.load(reader);
            }
            for (String name : properties.stringPropertyNames()) {
                values.put(name, properties.getProperty(name));
            }
        }
        return values;
    }
}
