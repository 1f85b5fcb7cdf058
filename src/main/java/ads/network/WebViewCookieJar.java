package ads.network;

import android.webkit.CookieManager;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of CookieJar which shares cookies with WebViews on the device.
 * Use it to let an OkHttp client get cookies from WebView cookie persistence store,
 * or let WebView access cookies stored by an OkHttp client.
 */
public class WebViewCookieJar implements CookieJar {

    /**
     * This is the shared instance; the CookieManager is fetched once, when it is created.
     */
    public static WebViewCookieJar INSTANCE = new WebViewCookieJar();

    public static WebViewCookieJar getInstance() {
        return INSTANCE;
    }

    public CookieManager cookieManager;

    public WebViewCookieJar() {
        this.cookieManager = CookieManager.getInstance();
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        String urlString = url.toString();

        // CookieManager takes one Set-Cookie value per call, so each cookie is stored on its own.
        for (Cookie cookie : cookies) {
            cookieManager.setCookie(urlString, cookie.toString());
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        String urlString = url.toString();

        String cookiesString = cookieManager.getCookie(urlString);

        // A URL with no stored cookies yields an empty list.
        if (cookiesString == null || cookiesString.isEmpty()) {
            return Collections.emptyList();
        }

        // CookieManager returns all cookies for the URL as one "a=1; b=2" string, so each piece is
        // parsed against the request URL.
        String[] cookieHeaders = cookiesString.split(";");
        List<Cookie> cookies = new ArrayList<>(cookieHeaders.length);

        for (String header : cookieHeaders) {
            Cookie cookie = Cookie.parse(url, header);
            if (cookie != null) {
                cookies.add(cookie);
            }
        }

        return cookies;
    }
}
