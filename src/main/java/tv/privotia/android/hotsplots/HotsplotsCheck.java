/*
 * Probes a fixed HTTP status endpoint over Wi-Fi on one background HandlerThread and reports the
 * parsed JSON, or a failure, to HotsplotsHelper. Each check call flags the pending Checker as
 * cancelled and posts a new one, so only the newest run reports. The handler thread is created
 * lazily and never quit here. Runs that reach the request store the probed network id, which
 * getLastNetworkId returns.
 */
package tv.privotia.android.hotsplots;

import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import tv.privotia.android.api.player.datasource.LocalHttpURLConnection;
import tv.privotia.android.util.Util;

public class HotsplotsCheck {

    public final static String HOST_NAME = "tv.wifi-partner.example";
    public final static String BASE_URL = "http://" + HOST_NAME + ":8080";
    public static String PATH = "/cachehost/status.json";
    public static HotsplotsCheck sInstance = new HotsplotsCheck();
    public Handler handler = null;
    public Checker currentChecker;
    public int lastNetworkId = -1;

    public static HotsplotsCheck getInstance() {
        return sInstance;
    }

    /**
     * Synchronized and null-checked, so concurrent first calls create only one thread and handler.
     */
    private synchronized void createHandler() {
        if (handler != null) {
            return;
        }
        HandlerThread thread = new HandlerThread("HotsplotsThread");
        thread.start();

        Looper looper = thread.getLooper();
        handler = new Handler(looper);
    }

    public synchronized void check() {
        createHandler();

        if (currentChecker != null) {
            // Cancellation is only a flag: a running Checker still completes its request but skips
            // its callback.
            currentChecker.channceled = true;
        }
        currentChecker = new Checker();
        handler.post(currentChecker);
    }

    /**
     * Reads the field once into a local, so a Checker clearing it concurrently cannot null it
     * between the test and the use.
     */
    public void cancel() {
        Checker checker = currentChecker;
        if (checker != null) {
            checker.channceled = true;
        }
    }

    public int getLastNetworkId() {
        return lastNetworkId;
    }

    public class Checker implements Runnable {

        public boolean channceled = false;

        @Override
        public void run() {
            NetworkInfo networkInfo = Util.getActiveNetworkInfo();

            // Off Wi-Fi, an uncancelled run reports failure without making any request.
            if (!Util.isWifi(networkInfo) && !channceled) {
                HotsplotsHelper.getInstance().onStatusFailure();
                return;
            }

            LocalHttpURLConnection urlConnection = null;
            try {
                URL url = new URL(BASE_URL + PATH);
                urlConnection = new LocalHttpURLConnection(url);
                // One-second timeouts keep an unreachable host from holding the single thread,
                // which would delay queued checks.
                urlConnection.setConnectTimeout(1000);
                urlConnection.setReadTimeout(1000);
                urlConnection.connect();

                InputStreamReader stream = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");
                StringBuilder responseStrBuilder = new StringBuilder();

                BufferedReader breader = new BufferedReader(stream);

                String line;
                // readLine strips line breaks, so the hash below is taken of the joined text
                // without them.
                while ((line = breader.readLine()) != null) {
                    responseStrBuilder.append(line);
                }
                breader.close();

                String jsonResp = responseStrBuilder.toString();
                Gson gson = new Gson();
                StatusResponse parsedResponse = gson.fromJson(jsonResp, StatusResponse.class);

                lastNetworkId = Util.getNetworkId(networkInfo);

                if (!channceled) {
                    // The response's String.hashCode is passed as decimal text; for example, a
                    // hash of -42 becomes "-42".
                    HotsplotsHelper.getInstance().onStatusSuccess(parsedResponse, jsonResp.hashCode() + "");
                }

            } catch (Exception e) {
                // Any failure, including a timeout or a Gson parse error, still stores the network
                // id before reporting.
                lastNetworkId = Util.getNetworkId(networkInfo);

                if (!channceled) {
                    HotsplotsHelper.getInstance().onStatusFailure();
                }

            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            // Under the same lock as check, clears currentChecker only if no newer Checker has
            // replaced this one.
            synchronized (HotsplotsCheck.this) {
                if (currentChecker == this) {
                    currentChecker = null;
                }
            }
        }
    }
}
