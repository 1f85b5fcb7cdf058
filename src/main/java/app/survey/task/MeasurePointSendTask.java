/*
 * Uploads one survey event to the backend as a form-encoded POST on a background thread.
 * doInBackground builds the body from the event, the stored participant identifier and fixed
 * values, then writes it over an instrumented HTTPS connection. When any exception is thrown,
 * storeLocally saves the event as a cached request in the SQLite store, where
 * MeasurePointRetryTask later resends it. The context is held weakly, so both methods do nothing
 * once it has been collected.
 */
package app.survey.task;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import survey.request.CachedRequest;
import survey.request.SurveyEvent;
import survey.request.storage.RequestDatabaseHelper;
import survey.request.storage.SqliteRequestStore;
import survey.util.AppLogger;
import survey.util.Endpoints;
import survey.util.PreferenceStore;

import java.io.DataOutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

/**
 * Asynchronous send task to upload a given measure point to the backend.
 */
public class MeasurePointSendTask extends AsyncTask<SurveyEvent, Void, Void> {

    public final static String TAG = MeasurePointSendTask.class.getCanonicalName();

    public final WeakReference<Context> contextRef;

    /**
     * Constructor for MeasurePointSendTask.
     *
     * @param context the context.
     */
    public MeasurePointSendTask(Context context) {
        contextRef = new WeakReference<>(context);
    }

    @Override
    public Void doInBackground(SurveyEvent... params) {
        SurveyEvent event = params[0];
        Context context = contextRef.get();

        // A missing event or a collected context ends the task silently, without storing anything.
        if (event == null || context == null) {
            return null;
        }

        AppLogger.info(TAG, "Send Measure point: " + event.getResponse().toString());

        // getEncodedQuery percent-encodes each name and value and joins them with = and &, which
        // gives the form body; for example a value "x y" becomes x%20y.
        String urlParameters = new Uri.Builder()
                .appendQueryParameter("measureEventType", event.getResponse().toString())
                .appendQueryParameter("participantIdentifier", PreferenceStore.read(context, "participantIdentifier"))
                .appendQueryParameter("surveyInvitationId", event.getInvitationId())
                .appendQueryParameter("sampleIdentifier", event.getSampleIdentifier())
                .appendQueryParameter("appIdentifier", event.getAppIdentifier())
                .appendQueryParameter("dateCreated", "" + event.getTimestamp())
                .appendQueryParameter("libraryVersion", "Android_1.4.0")
                .build()
                .getEncodedQuery();

        HttpsURLConnection connection = null;
        String url = Endpoints.getMeasurePointUrl();
        byte[] postData;
        try {
            // The encoded query is plain ASCII, so its UTF-8 byte count equals its character
            // count: a 140-character query sends Content-Length 140.
            postData = urlParameters.getBytes("UTF-8");
            int length = postData.length;
            // The cast requires an https endpoint. For any other URL, the exception is caught
            // below and the event is stored.
            connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
            connection.setDoOutput(true);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            connection.setRequestProperty("Content-Length", Integer.toString(length));
            connection.setUseCaches(false);

            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.write(postData);
            wr.flush();
            wr.close();

            AppLogger.debug(TAG, "Calling: " + connection.getURL().toString());
            // Reading the response code waits for the server's reply. The status is only logged,
            // so an HTTP error response is not stored for retry.
            AppLogger.debug(TAG, "Response: " + connection.getResponseCode() + " : " + connection.getResponseMessage());

        } catch (UnknownHostException e) {
            AppLogger.info(TAG, "Resolving host failed. You don't seem to be online.");
            storeLocally(event);
        } catch (Exception e) {
            AppLogger.error(TAG, e.getMessage());
            storeLocally(event);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }

    /**
     * Store the measure point locally on failure, to retry later on.
     *
     * @param event the measure point event.
     */
    public final void storeLocally(SurveyEvent event) {
        // Opens its own database helper on each call and inserts one row. With a collected context
        // the event is not stored.
        Context context = contextRef.get();
        if (context == null) {
            return;
        }

        CachedRequest cachedRequest = CachedRequest.fromSurveyEvent(event);
        RequestDatabaseHelper helper = RequestDatabaseHelper.create(context);
        SqliteRequestStore requestStore = new SqliteRequestStore(helper);
        requestStore.insert(cachedRequest);
    }
}
