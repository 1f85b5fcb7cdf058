// Stand-in for Firebase Performance (firebase-perf): com.google.firebase.perf.network.FirebasePerfOkHttpClient.
package com.google.firebase.perf.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/** Runs the OkHttp call as it is; there is no network tracing. */
public class FirebasePerfOkHttpClient {

    private FirebasePerfOkHttpClient() {}

    public static Response execute(Call call) throws IOException {
        return call.execute();
    }

    public static void enqueue(Call call, Callback callback) {
        call.enqueue(callback);
    }
}
