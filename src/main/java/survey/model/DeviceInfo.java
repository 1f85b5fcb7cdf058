/*
 * Implements SurveyRequest. execute posts a form-encoded description of the app, participant and
 * device to the survey endpoint and returns the response text. send hands an invitation event to a
 * background task. The identifiers come from PreferenceStore, so what execute sends depends on
 * what earlier survey answers saved there. execute does its network I/O on the calling thread.
 */
package survey.model;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import app.survey.task.MeasurePointSendTask;
import survey.request.SurveyEvent;
import survey.util.AppLogger;
import survey.util.Endpoints;
import survey.util.PreferenceStore;

/**
 * Describes this device and app to the survey server: the survey request carries it, and the
 * invitation events go out through it.
 */
public class DeviceInfo implements SurveyRequest {

    public static final String TAG = DeviceInfo.class.getCanonicalName();

    public final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public String getPostParams() {
        // When no participant id is stored, the parameter is sent with an empty value rather than
        // left out.
        String participant = PreferenceStore.read(context, "participantIdentifier");
        // Uri.Builder percent-encodes each key and value. getEncodedQuery then returns only the
        // "appIdentifier=..&participantIdentifier=..&..." part, without a leading '?'.
        return new Uri.Builder()
                .appendQueryParameter("appIdentifier", PreferenceStore.read(context, "appIdentifier"))
                .appendQueryParameter("participantIdentifier", participant == null ? "" : participant)
                .appendQueryParameter("libraryVersion", "Android_1.4.0")
                .appendQueryParameter("platform", "Android")
                .appendQueryParameter("osVersion", Build.VERSION.RELEASE)
                .appendQueryParameter("manufacturer", Build.MANUFACTURER)
                .appendQueryParameter("deviceModel", Build.MODEL)
                .appendQueryParameter("language", Locale.getDefault().toString())
                .build()
                .getEncodedQuery();
    }

    @Override
    public String execute() throws Exception {
        // Content-Length below counts these UTF-8 bytes, not the characters of the query string.
        byte[] postData = getPostParams().getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(Endpoints.getSurveyUrl()).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", Integer.toString(postData.length));
            connection.setUseCaches(false);
            OutputStream out = connection.getOutputStream();
            out.write(postData);
            // The body must be fully written and the stream closed before getResponseCode, which
            // completes the request and waits for the reply.
            out.close();

            int code = connection.getResponseCode();
            AppLogger.debug(TAG, "Survey request: " + code);
            // Any status other than 200 is treated as a failure, including other 2xx codes.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Survey request failed: HTTP " + code);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The body is read in 4096-byte chunks until read returns -1, so the whole response is
            // held in memory before being decoded as UTF-8.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            // disconnect runs on success and on every thrown path, including the non-200 case.
            connection.disconnect();
        }
    }

    @Override
    public void send(SurveyEvent event) {
        // THREAD_POOL_EXECUTOR lets several events send in parallel, instead of queuing behind
        // other AsyncTasks on the default serial executor.
        new MeasurePointSendTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, event);
    }
}
