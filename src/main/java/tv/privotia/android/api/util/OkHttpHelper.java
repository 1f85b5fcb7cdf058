package tv.privotia.android.api.util;

import h.x;

import java.util.concurrent.TimeUnit;

import tv.privotia.android.util.UserAgentInterceptor;
import tv.privotia.android.util.WebUtil;

/**
 * This is a common class for using a shared http client with a custom user agent.
 */
public class OkHttpHelper {

    public static PrivotiaOkHttpClient sOkHttpClient = null;

    /**
     * Generate a shared okHttpClient with the app's user agent. If the method was called before, the
     * okHttpClient will be gotten from cache.
     *
     *
     * @return PrivotiaOkHttpClient which could be used to get the webpages
     */
    public static synchronized PrivotiaOkHttpClient getOkHttpClient() {
        // Synchronized, so only one client is ever built. Timeout or interceptor changes take
        // effect only if made before the first call.
        if(sOkHttpClient == null){
            x.b_2 builder = new x.b_2();
            builder.a(new UserAgentInterceptor(WebUtil.getUA()));
            // Two separate builder timeouts are set, 3 and 5 seconds.
            builder.a(3, TimeUnit.SECONDS);
            builder.b(5, TimeUnit.SECONDS);
            x client = builder.a();
            sOkHttpClient = new PrivotiaOkHttpClient(client);
        }
        return sOkHttpClient;
    }

}
