/*
 * Loads ads over HTTP with OkHttp and gives each request a deadline. loadAd turns a non-URL ad
 * reference into a full URL, sends the request without blocking, and starts a timer task. The
 * response callback and the timer task both lock on the AdLoader and share the call field. The
 * callback clears the field when it finishes, so a timer that fires later does nothing, while a
 * timer that finds the call still running cancels it and reports a timeout to the slot.
 */
package ads.network;

import android.content.Context;

import app.error.AdErrorReporter;
import app.error.AdLoadException;

import ads.banner.AdSettings;

import app.mediation.AdNetwork;

import ads.util.AdConfigs;
import ads.util.Logger;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class AdLoader {

    public static final String TAG = "c";

    public Context context;
    /**
     * Passed to every AdCallback and timeout report; empty unless set from outside.
     */
    public String referrer = "";
    /**
     * Optional client override; when null, loadAd uses the client from Logger.
     */
    public OkHttpClient client;

    public RequestBuilder requestBuilder;
    /**
     * The request in flight, or null once its callback has finished.
     */
    public Call call;

    /**
     * Schedules the cancellation of ad calls that run too long
     */
    public Timer timer = new Timer();

    /**
     * Construct AdLoader object
     */
    public AdLoader(Context context) {
        this.context = context;

        requestBuilder = new RequestBuilder(context);
    }

    /**
     * Delegates to the RequestBuilder; the cancel timer in loadAd reads its delay from AdConfigs
     * instead.
     */
    public long getTimeout() {
        return requestBuilder.getTimeout();
    }

    /**
     * Requests an ad from the backend and reports the result to the given ad slot.
     * The call is cancelled if it is still running after the configured timeout.
     */
    public void loadAd(long adPlacementId, String adUrl, long adSlotId, String adSlotName, boolean defaultAd, AdSettings.AdSlot adSlot, JSONObject callExtra, AdNetwork network) {

        // A value with no known protocol, such as a bare path, is rebuilt against the configured
        // ad host; the original value is still passed to buildAdUrl.
        if (!isValidUrl(adUrl)) {
            String fallbackAdHost = AdConfigs.getConfig().getAdHost();
            adUrl = requestBuilder.buildAdUrl(fallbackAdHost, adPlacementId, adUrl, adSlotId, adSlotName, defaultAd, network);
        }

        Logger.debug(TAG, "load: " + adUrl);

        Logger.info("Will load ad at URL: " + adUrl);
        final String fAdUrl = adUrl;

        final Request request = requestBuilder.buildRequest(adUrl, callExtra);

        OkHttpClient client = this.client;

        if (client == null) {
            client = Logger.getHttpClient();
        }

        // Create the call
        this.call = client.newCall(request);

        // Deadline is start time plus the configured timeout, e.g. started at t with 5000 ms gives
        // t+5000.
        AdCallback adCallback = new AdCallback(context, adSlot, adUrl, referrer, System.currentTimeMillis() + AdConfigs.getConfig().getAdTimeout()) {
            @Override
            public void onFailure(Call call, IOException e) {
                synchronized (AdLoader.this) {
                    super.onFailure(call, e);
                    // Cleared inside the lock after delegating, so a timer that fires afterwards
                    // sees null and does nothing.
                    AdLoader.this.call = null;
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                synchronized (AdLoader.this) {
                    super.onResponse(call, response);
                    AdLoader.this.call = null;
                }
            }
        };

        FirebasePerfOkHttpClient.enqueue(call, adCallback);

        final long timeout = AdConfigs.getConfig().getAdTimeout();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (AdLoader.this) {
                    // This reads the shared field, so it sees whatever the callbacks last wrote
                    // under the same lock.
                    if (call != null && !call.isCanceled()) {
                        Logger.debug(TAG, "Cancelling ad call");
                        call.cancel();

                        AdLoadException exc = new AdLoadException("Ad request timeout (" + timeout + " ms)");
                        adSlot.onAdFailed(exc);
                        AdErrorReporter.report(context, fAdUrl, exc, Logger.getReportInfo(), TAG, referrer, 100);

                    } else {
                        Logger.debug(TAG, "Cancel timer dropped");
                    }
                }
            }
        }, timeout);
    }

    /**
     * Checks whether the given string is a well-formed URL
     */
    public final boolean isValidUrl(String adUrl) {
        boolean result = true;

        try {
            URL url = new URL(adUrl);

        } catch (MalformedURLException e) {
            result = false;
        }

        return result;
    }
}
