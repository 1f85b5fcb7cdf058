package tv.privotia.android.api.util;

import okhttp3.Request;
import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * This class is a wrapper for OkHttpClient.
 * This class is not fully compatible with OkHttpClient. (Not all methods of these classes are implemented)
 */
public class PrivotiaOkHttpClient {

    /**
     * Fixed at construction. Every call made through this wrapper goes to this client.
     */
    public final OkHttpClient mOkHttpClient;

    /**
     * Creates a new privotia ok http client with given okHttpClient
     * @param okHttpClient is a http client for network connection
     */
    public PrivotiaOkHttpClient(OkHttpClient okHttpClient) {
        mOkHttpClient = okHttpClient;
    }

    /**
     * Creates a call for the request.
     *
     * @param request the request to execute
     * @return Call which could be used to execute the request
     */
    public Call newCall(Request request) {
        // A null client given to the constructor fails here with a NullPointerException, not when
        // the wrapper is built.
        return mOkHttpClient.newCall(request);
    }
}
