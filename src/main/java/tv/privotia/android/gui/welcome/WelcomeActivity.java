/*
 * Runs the first-launch flow. It sets the cached video format from the display width, then either
 * shows the privacy dialog or hands off to RegHelper for registration, and finishes with RESULT_OK
 * once a valid pid exists. Registration results arrive through the RegHelperCallback methods. When
 * login is enabled and a Firebase user is signed in, the screen waits for User to report through
 * onUserChanged before finishing. The Yes button opens an auth activity under RC_AUTH, and its
 * result decides between finishing, restarting registration or showing the buttons again. Three
 * taps on the welcome text open a promo-code dialog.
 */
package tv.privotia.android.gui.welcome;

import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import android.support.v7.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import tv.privotia.android.R;
import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.catalog.Catalog;
import tv.privotia.android.controller.AppInfoController;
import tv.privotia.android.core.data.user.User;
import tv.privotia.android.gui.App;
import tv.privotia.android.gui.settings.PrivacyPolicyActiviy;
import tv.privotia.android.gui.util.LayoutUtil;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.util.PreferenceManager;
import tv.privotia.android.util.ServerConfig;

public class WelcomeActivity extends AppCompatActivity implements User.OnUserChangedListener, RegHelper.RegHelperCallback {


    /**
     * Request code for the auth activity; onActivityResult branches on it.
     */
    public static final int RC_AUTH = 4000;
    public static final int RC_AUTH_EMAIL = 4001;
    public Button mYesButton;
    public Button mNoButton;
    public TextView mText;
    public ProgressBar mProgressBar;
    /**
     * Result code from the auth activity that sends the flow to RegHelper.startReg instead of
     * finishing.
     */
    public static final int RESULT_FIRERBASE_NEEDS_REG = 100;

    /**
     * Taps on the welcome text since the last reset; it returns to 0 in onResume and after each
     * third tap.
     */
    public int clickCount = 0;

    /**
     * Intent extra key, set to true only when the auth activity is opened from the privacy
     * dialog's long back-press path.
     */
    public static String IS_FROM_HACK = "IS_FROM_HACK";

    /**
     * Kept so onResume can tell whether the privacy dialog is still on screen.
     */
    public AlertDialog mPrivacyDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // setNavigationBarColor exists only from API 21, so older devices keep the default bar
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.welcome_page_background));
        }

        // Stores video format value 3 for displays wider than 720 and 2 otherwise, before
        // Cache.updateAll runs.
        if (LayoutUtil.isDisplayWidthGreaterThen720(this)) {
            Cache.setSupportsVideoFormat(3);
        } else {
            Cache.setSupportsVideoFormat(2);
        }

        Cache.updateAll();

        setContentView(R.layout.activity_welcome);

        // TV builds hide the action bar; getSupportActionBar can return null, hence the check.
        if (AppConfiguration.getInstance().isTvApp()) {
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.hide();
            }
        }

        mText = (TextView) findViewById(R.id.welcomeText);
        mText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCount += 1;
                // Every third tap opens the promo dialog and restarts the count, so taps 3, 6 and
                // 9 each open it.
                if (clickCount >= 3){
                    clickCount = 0;
                    showPromoView();
                }
            }
        });

        mYesButton = (Button) findViewById(R.id.welcomeButtonYes);
        mNoButton = (Button) findViewById(R.id.welcomeButtonNo);
        mProgressBar = (ProgressBar) findViewById(R.id.welcomeProgressBar);

        // Shows the spinner and working text, then starts registration.
        mNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideButtons();
                onUserHasNoAccount();
            }
        });

        mYesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAuthActivity(false);
            }
        });

        // Without login the Yes/No choice is never offered; the spinner shows while registration
        // runs.
        if (!AppConfiguration.getInstance().hasLogin()) {
            hideButtons();
        }

        // The privacy dialog takes precedence. Registration starts here only when the current
        // privacy version was already seen and login is off. With login on and privacy seen, the
        // buttons stay visible for the user.
        if (!PreferenceManager.isUserHasSeenCurrentPrivacyVersion()) {
            showPrivacyDlg();
        } else if (!AppConfiguration.getInstance().hasLogin()) {
            onUserHasNoAccount();
        }
    }

    /**
     * Builds a non-cancelable dialog. The positive button opens the privacy policy screen under
     * request 1004. The neutral button records the version as seen and continues the flow. A long
     * back press skips the dialog and opens the auth activity.
     */
    private void showPrivacyDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.privacy_dlg_title)
                .setMessage(R.string.privacy_dlg_msg)
                .setCancelable(false);
        builder.setPositiveButton(R.string.privacy_dlg_msg_positive_button,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Falls back to PrivacyPolicyActiviy when the configuration supplies no
                        // intent.
                        Intent intent = AppConfiguration.getInstance().getPrivacyActivityIntent(WelcomeActivity.this);
                        if(intent == null)
                        {
                            intent = new Intent(WelcomeActivity.this, PrivacyPolicyActiviy.class);
                        }

                        // Request 1004 is handled in onActivityResult. The seen flag is not set on
                        // this path, so the dialog returns on the next onCreate.
                        startActivityForResult(intent, 1004);
                    }

                });
        builder.setNeutralButton(R.string.privacy_dlg_msg_negative_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        PreferenceManager.setUserHasSeenCurrentPrivacyVersion();
                        // An already valid pid skips registration and goes straight to
                        // onRegSuccess. Otherwise registration starts only when login is off,
                        // leaving the buttons shown when it is on.
                        if (App.isPidValid(Cache.getProps().getPid())) {
                            onRegSuccess();
                        } else if (!AppConfiguration.getInstance().hasLogin()) {
                            onUserHasNoAccount();
                        }
                    }
                });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                // Either back-key condition triggers the same path: a repeat count above 100, or a
                // hold of more than 5000 ms of uptime since key down. Both dismiss the dialog,
                // force login on through overRideHasLogin, and open the auth activity flagged
                // IS_FROM_HACK. For example, a back event whose down time is 5001 ms before now
                // passes the second test. Other keys return false and the dialog handles them
                // normally.
                if ((keyCode == KeyEvent.KEYCODE_BACK)
                        && (event.getRepeatCount() > 100)) {
                    arg0.dismiss();
                    AppConfiguration.getInstance().overRideHasLogin();
                    showAuthActivity(true);
                    return true;
                }
                if ((keyCode == KeyEvent.KEYCODE_BACK)
                        && (SystemClock.uptimeMillis() - event.getDownTime() > 5000)) {
                    arg0.dismiss();
                    AppConfiguration.getInstance().overRideHasLogin();
                    showAuthActivity(true);
                    return true;
                }
                return false;
            }
        });
        // Stored in the field before show, so onResume can check isShowing.
        mPrivacyDialog = builder.create();
        mPrivacyDialog.show();
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // RESULT_OK from auth finishes the screen and RESULT_FIRERBASE_NEEDS_REG starts
        // registration. Any other result, such as a cancel, shows the buttons again when login is
        // on, or starts registration when it is off.
        if (requestCode == RC_AUTH) {
            if (resultCode == RESULT_OK) {
                setupCacheAndFinsh();
            } else if (resultCode == RESULT_FIRERBASE_NEEDS_REG) {
                RegHelper.getInstance().startReg();
            } else {
                if (AppConfiguration.getInstance().hasLogin()) {
                    showButtons();
                } else {
                    RegHelper.getInstance().startReg();
                }

            }
        }else if (requestCode == 1004) {
            // Whatever result the privacy policy screen returns, registration starts when login is
            // off; with login on, the buttons remain.
            if(!AppConfiguration.getInstance().hasLogin())
                onUserHasNoAccount();
        }
    }

    /**
     * Shows the Yes/No choice and hides the spinner; hideButtons is its exact inverse, used while
     * work is in progress.
     */
    private void showButtons() {
        mYesButton.setVisibility(View.VISIBLE);
        mNoButton.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
        mText.setText(R.string.welcome_question);
    }

    private void hideButtons() {
        mYesButton.setVisibility(View.INVISIBLE);
        mNoButton.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        mText.setText(R.string.welcome_working);
    }

    @Override
    public void onResume() {
        // Resetting here means the three taps must fall within one resumed session.
        clickCount = 0;

        // A valid pid means registration already happened. With login and a signed-in
        // FirebaseUser, the screen waits for onUserChanged; otherwise it finishes at once. Without
        // a valid pid, RegHelper gets the resume. While the privacy dialog is showing, the screen
        // waits for it.
        if (App.isPidValid(Cache.getProps().getPid())) {
            if (mPrivacyDialog != null && mPrivacyDialog.isShowing()) {
                // super.onResume must still be called on this early return, as Android requires
                // for lifecycle callbacks.
                super.onResume();
                return;
            }
            FirebaseUser fUser = null;
            // With login off, FirebaseAuth is never queried, so fUser stays null and the screen
            // finishes at once.
            if(AppConfiguration.getInstance().hasLogin())
                fUser = FirebaseAuth.getInstance().getCurrentUser();
            if (fUser != null) {
                User.requestInstance(fUser.getUid(), this);
            } else {
                setupCacheAndFinsh();
            }
        } else {
            RegHelper.getInstance().onResume(this);
        }
        super.onResume();
    }

    /**
     * Starts the auth activity by class name through reflection. If the class is not found, the
     * stack trace is printed and the spinner stays visible with the buttons hidden.
     */
    public void showAuthActivity(boolean isFromHack){
        hideButtons();
        try {
            Class<?> classVideoActivity = Class.forName("tv.privotia.android.gui.auth.AuthActivity");
            Intent playerStartIntent = new Intent(this, classVideoActivity);

            if(isFromHack)
                playerStartIntent.putExtra(IS_FROM_HACK, true);

            startActivityForResult(playerStartIntent, RC_AUTH);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Refreshes the cache and sets UseWifiOnly and DownloadAtStart to true in the default
     * preferences on every call. It then finishes with RESULT_OK; apply writes asynchronously, so
     * finish does not wait on disk.
     */
    public void setupCacheAndFinsh(){
        Cache.updateAll();

        SharedPreferences shPrfs = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = shPrfs.edit();
        editor.putBoolean("UseWifiOnly", true);
        editor.putBoolean("DownloadAtStart", true);
        editor.apply();
        setResult(RESULT_OK);
        finish();
    }

    private void onUserHasNoAccount() {
        RegHelper.getInstance().startReg();
    }

    /**
     * Compared case-insensitively, so QATEST4 matches too.
     */
    public static final String PROMO_CODE_QA_TEST4 = "qatest4";
    /**
     * If the entered code matches PROMO_CODE_QA_TEST4, ServerConfig leaves production mode and the
     * Catalog is reset. Any other text is passed to AppInfoController.setPromocode.
     */
    private void showPromoView()
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.dialog_promocode_title);
        View promoView = LayoutInflater.from(this).inflate(R.layout.dialog_promocode, null);
        final EditText promocode = promoView.findViewById(R.id.PromocodeText);
        alertDialog.setView(promoView);
        alertDialog.setCancelable(false);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.button_ok), new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                String promoCode = promocode.getText().toString();
                if (promoCode.equalsIgnoreCase(PROMO_CODE_QA_TEST4)){
                    ServerConfig.setProductionServerMode(false);
                    Catalog.getInstance().reset();
                } else {
                    AppInfoController.setPromocode(promoCode);
                }
            }

        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,getText(R.string.button_cancel),new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();

            }

        });
        // Any exception from show is dropped, leaving no dialog and no error shown.
        try{
            alertDialog.show();
        }catch(Exception e){
            //ignore
        }
    }

    @Override
    public void onPause() {
        // RegHelper is paused here, but onResume resumes it only while the pid is not yet valid.
        RegHelper.getInstance().onPause();
        super.onPause();
    }

    @Override
    public void onUserChanged(User user) {
        // Removes this listener before finishing and stores the cached pid on the user. Unlike
        // setupCacheAndFinsh, this path neither refreshes the cache nor writes the preferences.
        user.removeOnUserChangedListener(this);
        user.setPid(Cache.getProps().getPid());
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onRegSuccess() {
        FirebaseUser fUser = null;
        if(AppConfiguration.getInstance().hasLogin())
            fUser = FirebaseAuth.getInstance().getCurrentUser();
        if (fUser != null) {
            User.requestInstance(fUser.getUid(), this);
        } else {

            setupCacheAndFinsh();
        }

    }

    @Override
    public void onRegFailed() {
        // With login on, a failed registration hands the choice back to the user. With login off,
        // registration simply starts again, and this class sets no retry limit.
        if (AppConfiguration.getInstance().hasLogin()) {
            showButtons();
        } else {
            RegHelper.getInstance().startReg();
        }
    }
}
