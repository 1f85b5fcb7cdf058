/*
 * Drains the local request store on a background thread and resends each cached measure point
 * through the send method of a DeviceInfo request. Each entry is deleted before it is resent.
 * Entries of any other kind are deleted without being sent.
 */
package app.survey.task;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import survey.model.DeviceInfo;
import survey.model.SurveyRequest;
import survey.request.CachedRequest;
import survey.request.SurveyEvent;
import survey.request.storage.RequestDatabaseHelper;
import survey.request.storage.RequestStore;
import survey.request.storage.SqliteRequestStore;
import survey.util.AppLogger;

/**
 * Asynchronous retry task to resend local stored measure point requests.
 */
public class MeasurePointRetryTask extends AsyncTask<Context, Void, Void> {

    public final static String TAG = MeasurePointRetryTask.class.getCanonicalName();

    @Override
    public Void doInBackground(Context... params) {
        Context context = params[0];
        // The first parameter must be the context; without it nothing is read from storage.
        if (context == null) {
            AppLogger.error(TAG, "No (valid) context provided.");
            return null;
        }

        // A single request object is reused for every resend.
        SurveyRequest request = new DeviceInfo(context);
        RequestDatabaseHelper helper = RequestDatabaseHelper.create(context);
        RequestStore requestStore = new SqliteRequestStore(helper);
        try {
            List<CachedRequest> requestlist = requestStore.getAll();
            AppLogger.info(TAG, "Amount of local requests: " + requestlist.size());
            for (CachedRequest cachedRequest : requestlist) {
                // Get request kind to know which kind of request it is
                CachedRequest.RequestKind requestKind = cachedRequest.getKind();
                // Delete request from local storage, request will be enqueued again if it fails.
                requestStore.delete(cachedRequest.getId());
                if (requestKind == CachedRequest.RequestKind.MEASUREPOINT) {
                    AppLogger.info(TAG, "retry to send measure point.");
                    // Rebuilds the event from the stored row so it can be sent as if newly
                    // created.
                    SurveyEvent event = SurveyEvent.fromRequest(context, cachedRequest);
                    request.send(event);
                }
            }
        } catch (Exception exception) {
            // An exception from the store or from a send stops the loop, and later entries stay
            // stored until the next run.
            AppLogger.error(TAG, exception.getMessage());
        }

        return null;
    }
}
