/*
 * Adds a fixed User-Agent to each request passing through an OkHttp chain. The constructor stores
 * the string, and intercept copies the request, sets the header and hands the copy on.
 */
package tv.privotia.android.util;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Interceptor;

import java.io.IOException;

/**
 * Sets the User-Agent header on every outgoing request.
 */
public class UserAgentInterceptor implements Interceptor {
    public final String userAgent;

    public UserAgentInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Request.Builder requestBuilder = originalRequest.newBuilder();
        // header() replaces any existing User-Agent rather than adding a second one.
        requestBuilder.header("User-Agent", userAgent);
        Request request = requestBuilder.build();
        return chain.proceed(request);
    }
}
