package tv.privotia.android.util;

import h.a0;
import h.c0;
import h.u;

import java.io.IOException;

/**
 * Sets the User-Agent header on every outgoing request.
 */
public class UserAgentInterceptor implements u {
    public final String userAgent;

    public UserAgentInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public c0 intercept(u.a chain) throws IOException {
        a0 originalRequest = chain.D();
        a0.a requestBuilder = originalRequest.f();
        requestBuilder.b("User-Agent", userAgent);
        a0 request = requestBuilder.a();
        return chain.a(request);
    }
}
