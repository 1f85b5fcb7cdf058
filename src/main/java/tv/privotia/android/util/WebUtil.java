package tv.privotia.android.util;

import android.app.Application;

import com.google.android.exoplayer2.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import tv.privotia.android.gui.App;

public class WebUtil {

    /**
     * UTF-8 form encoding; null becomes an empty string.
     */
    public static String doUrlEncode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * The app's user agent, the one App builds for the players.
     */
    public static String getUA() {
        Application app = App.getInstance();
        if (app instanceof App && ((App) app).mUserAgent != null) {
            return ((App) app).mUserAgent;
        }
        return Util.getUserAgent(app, "privotia");
    }
}
