/*
 * Fetches a survey in the background and, if one is returned, shows it as a dialog on the UI
 * thread. doInBackground runs the SurveyRequest, parses the response with SurveyParser, and
 * returns null when nothing should be shown. onPostExecute then reports a SHOW event through the
 * same request and displays the dialog built by SurveyDialogFactory.
 */
package app.survey.task;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.net.UnknownHostException;

import survey.dialog.SurveyDialogFactory;
import survey.model.SurveyRequest;
import survey.request.RequestCallback;
import survey.request.SurveyEvent;
import survey.session.InvitationResponse;
import survey.util.AppLogger;
import survey.util.PreferenceStore;
import survey.util.SurveyParser;

public class SurveyLoadTask extends AsyncTask<Void, Void, RequestCallback> {

    public final static String TAG = SurveyLoadTask.class.getCanonicalName();

    /**
     * Static, so it is shared by all instances: a load started while another is fetching returns
     * null without a request. It is cleared in finally blocks in both doInBackground and
     * onPostExecute.
     */
    public static boolean inProgress = false;

    public WeakReference<Context> contextRef;
    public SurveyRequest request;

    public SurveyLoadTask(Context context, SurveyRequest request) {
        this.contextRef = new WeakReference<>(context);
        this.request = request;
    }

    @Override
    public RequestCallback doInBackground(Void... params) {
        RequestCallback requestCallback = null;
        String response;
        Context context = null;
        try {
            context = contextRef.get();

            // This check runs before the flag is set, so a collected context never leaves the flag
            // set.
            if (inProgress || context == null) {
                return null;
            }

            inProgress = true;

            // Start the connection.
            response = request.execute();
            AppLogger.info(TAG, "Response: " + response);

            try {
                requestCallback = SurveyParser.parse(context, response);
            } catch (Exception e) {
                AppLogger.error(TAG, e.getMessage());
                // A response that cannot be parsed is handled like a blocked user; the flag set
                // here is read and cleared just below.
                PreferenceStore.setBoolean(context, "is_blocked", true);
                requestCallback = null;
            }

            inProgress = false;

            // The flag is cleared once seen, so a blocked result suppresses only the current load.
            if (PreferenceStore.getBoolean(context, "is_blocked")) {
                AppLogger.info(TAG, "User is locked or not in the sample.");
                PreferenceStore.setBoolean(context, "is_blocked", false);
                return null;
            }

            return requestCallback;
        } catch (UnknownHostException e) {
            AppLogger.info(TAG, "Resolving host failed. You don't seem to be online.");
            return null;
        } catch (Exception e) {
            AppLogger.error(TAG, e.getMessage());
            return null;
        } finally {
            inProgress = false;
        }
    }

    @Override
    public void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public void onPostExecute(RequestCallback requestCallback) {
        super.onPostExecute(requestCallback);
        Context context = contextRef.get();

        if (context == null) {
            AppLogger.error(TAG, "No (valid) context provided.");
            return;
        }

        if (requestCallback != null) {
            SurveyDialogFactory dialogFactory = SurveyDialogFactory.create(context, request);
            try {
                SurveyEvent surveyEvent = SurveyEvent.create(InvitationResponse.SHOW, context);
                // The SHOW event is sent before the dialog is built, so it is reported even if
                // showing the dialog then fails.
                request.send(surveyEvent);

                // Call the appropriate API method
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    DialogFragment dialogFragment = dialogFactory.createFragment(requestCallback.getCallbackData().getInfo());
                    // Requires the context to be an Activity; any other context throws, and the
                    // generic catch only logs it.
                    Activity activity = (Activity) context;
                    showDialog(dialogFragment, activity);
                } else {
                    dialogFactory.createDialog(requestCallback.getCallbackData().getInfo()).show();
                }
            } catch (WindowManager.BadTokenException exception) {
                // Thrown when the window the dialog would attach to is no longer valid, for
                // example after its activity has finished.
                AppLogger.error(TAG, exception.getMessage());
                AppLogger.debug(TAG, "You have to close the Session, before you start a new one");
            } catch (Exception exception) {
                AppLogger.info(TAG, exception.getMessage());
            } finally {
                inProgress = false;
            }
        }
    }

    /**
     * Used in API 11 and above to show a dialog popup for survey rendering
     *
     * @param surveyDialogFragment the fragment
     * @param activity             the activity
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void showDialog(DialogFragment surveyDialogFragment, Activity activity) {
        FragmentManager localFragmentManager = activity.getFragmentManager();
        if (localFragmentManager != null) {
            FragmentTransaction ft = localFragmentManager.beginTransaction();
            Fragment localFragment = localFragmentManager.findFragmentByTag("_ir_dialog_");
            // Dismisses a survey dialog already shown under the same tag, so the new one replaces
            // it.
            if ((localFragment != null) && (localFragment instanceof DialogFragment)) {
                ((DialogFragment) localFragment).dismiss();
            }
            // The back stack entry lets the back button pop the dialog. show commits the
            // transaction with the same tag used in the lookup above.
            ft.addToBackStack(null);
            surveyDialogFragment.show(ft, "_ir_dialog_");
        }
    }
}
