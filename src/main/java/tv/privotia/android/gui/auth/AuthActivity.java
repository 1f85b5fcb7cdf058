/*
 * Signs the user in either by e-mail, through EmailLoginActivity, or through FirebaseUI with the
 * Google provider; the Facebook and Twitter buttons are wired, but showButtons and hideButtons
 * both keep them gone. Both paths come back in onActivityResult, which reads the current Firebase
 * user and calls User.requestInstance for its uid with this activity as listener. onUserChanged
 * then decides whether the data cache switches to the user's pid, copies the Firebase profile into
 * the user, and finishes with a result for the caller. mPid and mNewUser carry what the e-mail
 * path learned into that callback. A hidden text field and button, shown only when the launching
 * intent has IS_FROM_HACK set, can switch ServerConfig out of production mode.
 */
package tv.privotia.android.gui.auth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import android.support.v7.app.AppCompatActivity;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Collections;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.app.R;
import tv.privotia.android.core.data.user.User;
import tv.privotia.android.gui.App;
import tv.privotia.android.gui.welcome.WelcomeActivity;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.util.PreferenceManager;
import tv.privotia.android.util.ServerConfig;
import tv.privotia.android.util.Util;

public class AuthActivity extends AppCompatActivity implements User.OnUserChangedListener {

    public Button mEmailButton;
    public Button mGoogleButton;
    public Button mFacebokkButton;
    public Button mTwitterButton;
    public ProgressBar mProgressBar;
    public Button mHackButton;
    public EditText mHackText;

    /**
     * Pid taken from an e-mail login; null after a provider login, which sends onUserChanged to
     * the branches that use the loaded user's own pid.
     */
    public String mPid = null;
    /**
     * True when EmailLoginActivity returned R_NEW_USER; onUserChanged then leaves the cache's pid,
     * client key and ticket as they are.
     */
    public boolean mNewUser = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        mHackButton = (Button) findViewById(R.id.button_hack);
        // The listener reads mHackText, which is assigned a few lines later; that works because
        // the field is only read on a click, after onCreate has finished.
        mHackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an exact match of the typed text hides both controls and turns production
                // server mode off; any other input hides just the button.
                if ("qatest4".contentEquals(mHackText.getText())) {
                    mHackButton.setVisibility(View.GONE);
                    mHackText.setVisibility(View.GONE);
                    ServerConfig.setProductionServerMode(false);
                } else {
                    mHackButton.setVisibility(View.GONE);
                }
            }
        });
        // Both controls start hidden and are made visible at the end of onCreate only when the
        // launching intent carries IS_FROM_HACK as true.
        mHackButton.setVisibility(View.GONE);
        mHackText = (EditText) findViewById(R.id.text_hack);
        mHackText.setVisibility(View.GONE);

        mEmailButton = (Button) findViewById(R.id.button_email);
        mEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AuthActivity.this, EmailLoginActivity.class);
                // Request code 4001 routes the result to the e-mail branch of onActivityResult.
                startActivityForResult(intent, 4001);
            }
        });

        mGoogleButton = (Button) findViewById(R.id.button_google);
        mGoogleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AuthUI.IdpConfig googleIdp = new AuthUI.IdpConfig.GoogleBuilder().build();
                onUserHasAccount(googleIdp);
            }
        });

        mFacebokkButton = (Button) findViewById(R.id.button_facebook);
        mFacebokkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AuthUI.IdpConfig facebookIdp = new AuthUI.IdpConfig.FacebookBuilder().build();
                onUserHasAccount(facebookIdp);
            }
        });

        mTwitterButton = (Button) findViewById(R.id.button_twitter);
        mTwitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AuthUI.IdpConfig twitterIdp = new AuthUI.IdpConfig.TwitterBuilder().build();
                onUserHasAccount(twitterIdp);
            }
        });

        mProgressBar = (ProgressBar) findViewById(tv.privotia.android.R.id.progress_bar);

        showButtons();

        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean(WelcomeActivity.IS_FROM_HACK)) {
            mHackButton.setVisibility(View.VISIBLE);
            mHackText.setVisibility(View.VISIBLE);
        }
    }

    private void showErrorDialog(final String dialogMessage) {
        // Posted to the UI thread, so the dialog can be requested from any thread.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    AlertDialog dialog = new AlertDialog.Builder(AuthActivity.this)
                            .setMessage(dialogMessage)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .show();
                } catch (Exception ex) {
                    // ignored, the dialog is simply not shown
                }
            }
        });
    }

    /**
     * Without a connection only an error dialog appears and the buttons stay usable. Otherwise the
     * buttons are swapped for the progress bar until onActivityResult handles request 3000.
     */
    private void onUserHasAccount(AuthUI.IdpConfig authProvider) {
        if (Util.isOnline()) {
            hideButtons();
            AuthUI.AuthIntentBuilder serviceBuilder = AuthUI.getInstance().createSignInIntentBuilder();
            // Only the tapped provider is passed to the sign-in flow.
            serviceBuilder.setAvailableProviders(Collections.singletonList(authProvider));
            ((AuthUI.SignInIntentBuilder) serviceBuilder).setIsSmartLockEnabled(false);
            Intent intent = ((AuthUI.SignInIntentBuilder) serviceBuilder).build();
            startActivityForResult(intent, 3000);
        } else {
            showErrorDialog(getResources().getString(R.string.dialog_connection_error));
        }
    }

    private void hideButtons() {
        mEmailButton.setVisibility(View.INVISIBLE);
        mGoogleButton.setVisibility(View.INVISIBLE);
        mFacebokkButton.setVisibility(View.GONE);
        mTwitterButton.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        mHackButton.setVisibility(View.GONE);
        mHackText.setVisibility(View.GONE);
    }

    private void showButtons() {
        mEmailButton.setVisibility(View.VISIBLE);
        mGoogleButton.setVisibility(View.VISIBLE);
        mFacebokkButton.setVisibility(View.GONE);
        mTwitterButton.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When AppConfiguration reports no login, firebaseUser is null and neither success branch
        // below requests a user.
        FirebaseUser firebaseUser = AppConfiguration.getInstance().hasLogin()  ? FirebaseAuth.getInstance().getCurrentUser() : null;
        if (requestCode == 3000) {
            if (resultCode == RESULT_OK) {
                if (firebaseUser != null) {
                    // Clearing mPid makes onUserChanged take the pid from the loaded user rather
                    // than from an earlier e-mail attempt.
                    mPid = null;
                    User.requestInstance(firebaseUser.getUid(), this);
                }
            } else {
                showButtons();
            }
        } else if (requestCode == 4001) {
            if (resultCode == EmailLoginActivity.R_NEW_USER || resultCode == EmailLoginActivity.R_OLD_USER) {
                // Example: result 1001 sets mNewUser to true, and result 1002 sets it to false.
                mNewUser = (resultCode == EmailLoginActivity.R_NEW_USER);
                if (firebaseUser != null) {
                    String pid = firebaseUser.getUid();
                    // A uid that App.isPidValid rejects leaves mPid unchanged and requests no
                    // user.
                    if (App.isPidValid(pid)) {
                        mPid = pid;
                        User.requestInstance(firebaseUser.getUid(), this);
                    }
                }
            } else {
                showButtons();
            }
        } else {
            // Any other request code also restores the sign-in buttons.
            showButtons();
        }
    }

    @Override
    public void onUserChanged(User currentUser) {
        // Removed first, so a later change of the same user cannot run this handler and call
        // finish again.
        currentUser.removeOnUserChangedListener(this);
        if (mPid != null) {
            // For an email login or an account created by /emreg, the cache switches to this pid,
            // and its client key and ticket are emptied before updateAll. This keeps nothing from
            // a previous account.
            if (!mNewUser) {
                Cache.getProps().setPid(mPid);
                Cache.getProps().setClientKey("");
                Cache.setTicket("");
                Cache.updateAll();
            }
            currentUser.setPid(mPid);
            PreferenceManager.setFirstDownload(false);
            setResult(RESULT_OK);
            finish();
        }
        else if (currentUser.hasValidPid()) {
            // Provider login with a valid pid: the cache takes that pid with an emptied client key
            // and ticket and is refreshed before the Firebase profile is copied in.
            Cache.getProps().setPid(currentUser.getPid());
            Cache.getProps().setClientKey("");
            Cache.setTicket("");
            Cache.updateAll();

            updateValues(currentUser);

            PreferenceManager.setFirstDownload(false);
            setResult(RESULT_OK);
            finish();
        } else {
            // No usable pid: the profile is still copied, but the activity finishes with result
            // code 100 instead of RESULT_OK and the first-download flag stays untouched.
            updateValues(currentUser);
            setResult(100);
            finish();
        }
    }

    /**
     * Copies display name, e-mail and photo URL from the current Firebase user into the given
     * user, each only when present and not blank. A blank value therefore never overwrites stored
     * data; for example, a display name of "  " trims to length 0 and leaves the name unchanged.
     */
    public void updateValues(User currentUser) {
        FirebaseUser firebaseUser = AppConfiguration.getInstance().hasLogin()  ? FirebaseAuth.getInstance().getCurrentUser() : null;
        if (firebaseUser != null) {
            String value = firebaseUser.getDisplayName();
            if (value != null && value.trim().length() != 0) {
                currentUser.setName(value);
            }
            value = firebaseUser.getEmail();
            if (value != null && value.trim().length() != 0) {
                currentUser.setEmail(value);
            }
            Uri uri = firebaseUser.getPhotoUrl();
            // A missing photo Uri maps to null, so the blank check below skips it.
            value = uri != null ? uri.toString() : null;
            if (value != null && value.trim().length() != 0) {
                currentUser.setPhotoUrl(value);
            }
        }
    }
}
