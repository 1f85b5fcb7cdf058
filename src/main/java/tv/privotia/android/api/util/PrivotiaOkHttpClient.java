package tv.privotia.android.api.util;

import h.a0;
import h.e_2;
import h.x;

/**
 * This class is a wrapper for OkHttpClient.
 * This class is not fully compatible with OkHttpClient. (Not all methods of these classes are implemented)
 */
public class PrivotiaOkHttpClient {

    /**
     * Fixed at construction. Every call made through this wrapper goes to this client.
     */
    public final x mOkHttpClient;

    /**
     * Creates a new privotia ok http client with given okHttpClient
     * @param okHttpClient is a http client for network connection
     */
    public PrivotiaOkHttpClient(x okHttpClient) {
        mOkHttpClient = okHttpClient;
    }

    /**
     * Creates a call for the request.
     *
     * @param request the request to execute
     * @return e_2 which could be used to execute the request
     */
    public e_2 newCall(a0 request) {
        // A null client given to the constructor fails here with a NullPointerException, not when
        // the wrapper is built.
        return mOkHttpClient.a(request);
    }
}
