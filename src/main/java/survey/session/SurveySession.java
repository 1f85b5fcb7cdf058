package survey.session;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import app.survey.task.MeasurePointRetryTask;
import app.survey.task.SurveyLoadTask;
import survey.model.DeviceInfo;
import survey.util.AppLogger;
import survey.util.NetworkUtil;
import survey.util.PreferenceStore;

/**
 * Entry point for starting and ending a survey session.
 */
public class SurveySession {

    public static final String logTag = "e.b.a.b";

    /**
     * Set by initSession and cleared by clearData; startSession returns false while it is null.
     */
    public static Context appContext = null;

    /**
     * Stores the context and the application identifier used by the later session calls.
     *
     * @param activity
     *            the application Activity context, e.g. start Activity.
     * @param applicationIdentifier
     *            the app-Id of the application.
     * @param verbose
     *            set true to enable debug output in the logs
     */
    public static void initSession(Activity activity, String applicationIdentifier, boolean verbose) {
        // check both parameters whether they are filled
        if (activity == null)
            throw new IllegalArgumentException("Activity must not be null.");
        if (applicationIdentifier == null)
            throw new IllegalArgumentException("ApplicationIdentifier must not be null.");

        // Failures below are logged rather than thrown back to the caller.
        try {
            AppLogger.logState = verbose ? SwitchState.ON : SwitchState.OFF;

            AppLogger.info(logTag, "IRLSession Version Number: 1.4.0");

            AppLogger.info(logTag, "run initIRLSession");

            // The Activity itself is kept here and later handed to the background tasks.
            appContext = activity;
            AppLogger.info(logTag, "save app identifier: " + applicationIdentifier);
            PreferenceStore.save(appContext, "appIdentifier", applicationIdentifier);
        } catch (Exception e) {
            AppLogger.error(logTag, e.getMessage());
        }
    }

    /**
     * Retries the cached measure points and, when the device is online, loads a survey.
     *
     * @return false if no context was set, the device is offline or an error occurred.
     */
    public static boolean startSession() {
        if (appContext == null) {
            AppLogger.info(logTag, "Missing ApplicationContext.");
            return false;
        }
        try {
            AppLogger.info(logTag, "start Session");
            // The retry task starts before the offline check, so it runs whether or not a survey
            // load follows.
            final MeasurePointRetryTask retryMeasurePointTask = new MeasurePointRetryTask();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // executeOnExecutor requires API 11 (Honeycomb)
                retryMeasurePointTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, appContext);
            } else {
                retryMeasurePointTask.execute(appContext);
            }
            // Returns false here even though the retry task has already been started.
            if (NetworkUtil.isOffline(appContext)) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // executeOnExecutor requires API 11 (Honeycomb)
                new SurveyLoadTask(appContext, new DeviceInfo(appContext)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new SurveyLoadTask(appContext, new DeviceInfo(appContext)).execute();
            }

            // True only means the load task was started, not that a survey was loaded.
            return true;
        } catch (Exception e) {
            AppLogger.error(logTag, e.getMessage());
            return false;
        }
    }

    /**
     * Clears the stored data and the saved context.
     */
    public static boolean terminateSession() {
        AppLogger.info(logTag, "terminating Session");
        // Delete session data
        try {
            // A failed clear is only logged, and the method still returns true.
            clearData();
        } catch (Exception e) {
            AppLogger.warn(logTag, "DataStorage couldn't be cleared");
        }
        AppLogger.info(logTag, "Session terminated");
        return true;
    }

    /**
     * Drops the context even when it was already null, so startSession returns false until
     * initSession runs again.
     */
    public static void clearData() {
        if (appContext != null) {
            PreferenceStore.clear(appContext);
        }
        appContext = null;
    }
}
