/*
 * Runs automatic registration of a new user when no pid is cached. startReg arms a timeout on a
 * Handler and starts a hotsplots status check. Whichever arrives first (response, failure or
 * timeout) marks the check done and starts the prepared RegisterThread. That thread registers and
 * activates over the network, stores pid, ticket and cid in Cache, and reports to the
 * RegHelperCallback activity. The activity is attached through onCreate or onResume and detached
 * in onPause. All state lives in the single static instance, and mStartingReg blocks overlapping
 * starts.
 */
package tv.privotia.android.gui.welcome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.lang.ref.WeakReference;

import tv.privotia.android.R;
import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.controller.AppInfoController;
import tv.privotia.android.gui.App;
import tv.privotia.android.hotsplots.HotsplotsHelper;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.util.AppState;
import tv.privotia.android.util.DebugHelper;
import tv.privotia.android.util.Tracker;
import tv.privotia.android.util.UserRegistration;
import tv.privotia.android.util.Util;
import tv.privotia.android.util.error.ErrorHandler;

public class RegHelper implements HotsplotsHelper.HotsplotsHelperListener {
    /**
     * Created eagerly; getInstance returns this one object, so all activities share its state.
     */
    public static final RegHelper instance = new RegHelper();
    /**
     * Milliseconds to wait for the hotsplots check before registering anyway.
     */
    public static final long TIMEOUT_FOR_HOTSPLOTSCHECK = 2500;
    /**
     * Set to null before each registration attempt, so null afterwards means success; on failure
     * it holds the connection-error text the dialog shows.
     */
    public String errorMessage = "";
    public RegHelperCallback mCallback;
    /**
     * A prepared but unstarted thread. startRegisterThread takes it and nulls the field, so later
     * triggers find null and do nothing instead of calling start twice, which Thread forbids.
     */
    public RegisterThread mRegisterThread;
    public boolean mRegisterWithHotsplots = false;
    public boolean mHotsplotsCheckDone = false;
    public AlertDialog mHotsplotsLogInDialog = null;
    /**
     * Holds the activity weakly so a paused screen is not kept alive; it starts empty, so get()
     * returns null until setActivity runs.
     */
    public WeakReference<Activity> mActivityRef = new WeakReference<>(null);
    public Handler mHandler;
    public boolean mStartingReg = false;
    /**
     * The timeout path: it cancels the pending check and decides on hotsplots from the connection
     * state at that moment. When hotsplots is unsupported it fires after 1 ms.
     */
    public Runnable mWaitForHotsplotsCheckRunnable = new Runnable() {
        @Override
        public void run() {
            HotsplotsHelper.getInstance().cancelCheck();
            mHotsplotsCheckDone = true;
            mRegisterWithHotsplots = HotsplotsHelper.getInstance().isHotsplotsConnection();
            startRegisterThread();
        }
    };

    public static RegHelper getInstance() {
        return instance;
    }


    /**
     * A cid counts only if it is longer than 2 characters. It replaces the client key with an
     * empty string before the app values are refreshed. A short cid or any exception reports error
     * 103 through ErrorHandler.
     */
    private void loadCid(final String userId) {
        try {
            final String cid = UserRegistration.getCID(userId);
            if (cid.length() > 2) {
                Cache.getProps().setCid(cid);
                Cache.getProps().setClientKey("");
                Cache.updateAppValues();
            } else {
                ErrorHandler.getInstance().handleError(new tv.privotia.android.util.error.Error(103, "Keine CID SelectStartProgram 105", "Anmeldung. keine Verbindung. SelectStartProgram 106", null));

            }

        } catch (Exception e) {
            ErrorHandler.getInstance().handleError(new tv.privotia.android.util.error.Error(103, "Keine CID SelectStartProgram 170", "Anmeldung. Unerwartete Exception. SelectStartProgram 171", null));
        }
    }

    private void setActivity(Activity activity) {
        // Attaching an activity that does not implement RegHelperCallback fails with a
        // RuntimeException.
        if (!(activity instanceof RegHelperCallback)) {
            throw new RuntimeException("Activity must implement RegHelperCallback");
        }
        mActivityRef = new WeakReference<>(activity);
        mCallback = (RegHelperCallback) activity;
    }

    @SuppressLint("ApplySharedPref")
    private void setTransmissionSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance().getBaseContext());
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("UseWifiOnly", true);
        edit.putBoolean("DownloadAtStart", true);
        edit.commit();
    }

    /**
     * Synchronized so that the timeout runnable and the hotsplots callbacks cannot both take the
     * same thread.
     */
    private synchronized void startRegisterThread() {
        if (mRegisterThread == null) {
            return;
        }
        final Thread t = mRegisterThread;
        mRegisterThread = null;
        t.start();
    }

    public void onCreate(Activity activity) {
        setActivity(activity);
    }

    @Override
    public void onHotsplotsFailure() {
        // Late callbacks are ignored once the timeout or another callback has already decided.
        if (mHotsplotsCheckDone) {
            return;
        }

        if (AppInfoController.IS_DEBUG)
            DebugHelper.log("Hotsplots", "AutoRegisterNewUser.onHotsplotsFailure");
        mHotsplotsCheckDone = true;
        if (mHandler != null) {
            // The pending timeout is removed so it cannot start registration a second time with a
            // different hotsplots decision.
            mHandler.removeCallbacks(mWaitForHotsplotsCheckRunnable);
        }
        HotsplotsHelper.getInstance().removeListener(this);
        startRegisterThread();
    }

    @Override
    public void onHotsplotsResponse() {
        if (mHotsplotsCheckDone) {
            return;
        }
        if (AppInfoController.IS_DEBUG)
            DebugHelper.log("Hotsplots", "AutoRegisterNewUser.onHotsplotsResponse");
        mHotsplotsCheckDone = true;
        if (mHandler != null) {
            mHandler.removeCallbacks(mWaitForHotsplotsCheckRunnable);
        }
        mRegisterWithHotsplots = true;
        HotsplotsHelper.getInstance().removeListener(this);
        startRegisterThread();
    }

    /**
     * Detaches the activity and callback so results are dropped while paused, closes the login
     * dialog and cancels the timeout. The hotsplots listener stays registered, so a late response
     * or failure can still start the thread.
     */
    public void onPause() {
        mActivityRef.clear();
        mCallback = null;
        if (mHotsplotsLogInDialog != null && mHotsplotsLogInDialog.isShowing()) {
            mHotsplotsLogInDialog.dismiss();
        }

        if (mHandler != null) {

            if (mWaitForHotsplotsCheckRunnable != null) {
                mHandler.removeCallbacks(mWaitForHotsplotsCheckRunnable);
            }
            mHandler = null;
        }
    }

    public void onResume(Activity activity) {
        setActivity(activity);
    }

    /**
     * Registration is prepared only when the pid is null or blank. The Handler is created on the
     * calling thread, which therefore needs a Looper.
     */
    public void startReg() {
        if (mStartingReg) {
            return;
        }

        mStartingReg = true;

        if (Cache.getProps().getPid() == null || Cache.getProps().getPid().trim().length() <= 0) {
            mHandler = new Handler();
            mRegisterThread = new RegisterThread();
            mHotsplotsCheckDone = false;
            mRegisterWithHotsplots = false;

            if (AppConfiguration.getInstance().supportsHotsplots()) {
                mHandler.postDelayed(mWaitForHotsplotsCheckRunnable, TIMEOUT_FOR_HOTSPLOTSCHECK);
            } else {
                mHandler.postDelayed(mWaitForHotsplotsCheckRunnable, 1);
            }

            // The listener is registered before the check starts so that an early reply is not
            // missed.
            HotsplotsHelper.getInstance().addListener(this);
            HotsplotsHelper.getInstance().checkHotsplotsStatus();
        }

    }


    public class RegisterThread extends Thread {
        public RegisterThread() {
            super("AutoRegisterNewUserThread");
        }

        /**
         * Skips the network when a pid already exists. Registration must return more than 3
         * characters, and activation must contain a comma after position 0. For example "123,abc"
         * splits into pid "123" and ticket "abc". Any failure or exception leaves the
         * connection-error text in errorMessage.
         */
        private void registerAndAuthorize() {
            if (Cache.getProps().getPid() != null && Cache.getProps().getPid().length() > 0) {
                return;
            }


            final Context context = App.getInstance().getBaseContext();
            tv.privotia.android.util.PreferenceManager.putBoolean("key.new.User", true);

            try {
                String registerResponse;
                if (mRegisterWithHotsplots) {
                    registerResponse = UserRegistration.registerWithoutPhoneNr(-1, HotsplotsHelper.getInstance().getRegisterGroupId());
                } else {
                    registerResponse = UserRegistration.registerWithoutPhoneNr(-1, null);
                }

                if (registerResponse != null && registerResponse.length() > 3) {
                    final String authorizeResponse = UserRegistration.activateWithoutPhoneNr(registerResponse);
                    if (authorizeResponse.indexOf(",") > 0) {
                        Tracker.addTrackingDataEventClientUsageInitialConnection(Util.isWifiActiveCheck());
                        AppState.setNewUserStatus(true);
                        final String pid = authorizeResponse.substring(0, authorizeResponse.indexOf(","));
                        final String ticket = authorizeResponse.substring(authorizeResponse.indexOf(",") + 1);





                        setTransmissionSettings();


                        // The pid is stored and caches updated before loadCid runs, which fetches
                        // the cid with that pid.
                        Cache.getProps().setPid(pid);
                        Cache.getProps().setRegistred(false);
                        Cache.setTicket(ticket);
                        Cache.updateAll();
                        loadCid(pid);

                        App.checkAdId();
                    } else {
                        errorMessage = context.getResources().getString(R.string.dialog_connection_error);
                    }
                } else {
                    errorMessage = context.getResources().getString(R.string.dialog_connection_error);
                }
            } catch (Exception e) {
                errorMessage = context.getResources().getString(R.string.dialog_connection_error);
            }
        }

        /**
         * The dialog is built on the UI thread only if an activity is still attached. Pressing OK
         * with a callback present clears mStartingReg, prepares a fresh RegisterThread and reports
         * onRegFailed. Exceptions while showing the dialog are swallowed.
         */
        private void showErrorDialog() {
            Activity activity = mActivityRef.get();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new AlertDialog.Builder(activity)
                                    .setMessage(errorMessage)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            if (mCallback != null) {
                                                mStartingReg = false;
                                                mRegisterThread = new RegisterThread();
                                                mCallback.onRegFailed();
                                            }
                                        }
                                    })
                                    .show();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }

        @Override
        @SuppressLint("ApplySharedPref")
        public void run() {
            final Context context = App.getInstance().getBaseContext();

            // Registration is tried only on Wi-Fi or UMTS; otherwise the error dialog is shown at
            // once.
            if (Util.isWifiActiveCheck() || Util.isUMTS()) {
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
                edit.putBoolean("UseWifiOnly", false);
                edit.commit();

                try {

                    // Gives one retry: errorMessage is cleared before each attempt, so a non-null
                    // value after the first triggers a second attempt, which decides the outcome.
                    errorMessage = null;
                    registerAndAuthorize();
                    if (errorMessage != null) {
                        errorMessage = null;
                        registerAndAuthorize();
                    }

                    setTransmissionSettings();

                    // Success is posted to the UI thread, and only reaches a callback that is
                    // still attached at that moment.
                    if (errorMessage == null) {
                        final Activity activity = mActivityRef.get();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mCallback != null) {
                                        mCallback.onRegSuccess();
                                    }
                                }
                            });
                        }
                    } else {
                        showErrorDialog();
                    }

                } catch (Exception e) {
                    setTransmissionSettings();

                    errorMessage = context.getResources().getString(R.string.dialog_connection_error);
                    showErrorDialog();

                }
            } else {
                setTransmissionSettings();
                errorMessage = context.getString(R.string.dialog_connection_error);
                showErrorDialog();
            }

            // Cleared after every path so startReg may run again; a successful run leaves a pid,
            // so a later startReg prepares nothing.
            mStartingReg = false;
        }
    }

    public interface RegHelperCallback {
        void onRegSuccess();

        void onRegFailed();
    }
}
