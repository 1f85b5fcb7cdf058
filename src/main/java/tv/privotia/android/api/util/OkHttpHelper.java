package tv.privotia.android.api.util;

import okhttp3.OkHttpClient;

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
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.addInterceptor(new UserAgentInterceptor(WebUtil.getUA()));
            // Two separate builder timeouts are set, 3 and 5 seconds.
            builder.connectTimeout(3, TimeUnit.SECONDS);
            builder.readTimeout(5, TimeUnit.SECONDS);
            OkHttpClient client = builder.build();
            sOkHttpClient = new PrivotiaOkHttpClient(client);
        }
        return sOkHttpClient;
    }

}
