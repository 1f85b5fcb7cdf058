/*
 * Collects an e-mail address and a password, then either logs in or registers through
 * EmailLoginProvider on a background AsyncTask. Both paths validate the fields in the same way.
 * The task's result then decides what happens: an IOException shows a toast, a provider error
 * marks a field, and success signs into Firebase with the returned custom token. After Firebase
 * sign-in the activity requests the app user for the Firebase uid; onUserChanged stores the e-mail
 * on it and finishes with R_NEW_USER or R_OLD_USER for AuthActivity. mAuthTask acts as the busy
 * flag: while it is non-null new attempts are ignored, and every failure and cancellation path
 * clears it and shows the form again.
 */
package tv.privotia.android.gui.auth;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.app.AppCompatActivity;

import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.regex.Pattern;

import tv.privotia.android.R;
import tv.privotia.android.api.auth.EmailLoginProvider;
import tv.privotia.android.core.data.user.User;

public class EmailLoginActivity extends AppCompatActivity implements User.OnUserChangedListener {

    public static final String TAG = "EmailLoginActivity";

    /**
     * Result codes read by the 4001 branch of AuthActivity; any other result, such as
     * RESULT_CANCELED from the back key, makes it show its sign-in buttons again.
     */
    public static final int R_NEW_USER = 1001;
    public static final int R_OLD_USER = 1002;

    // UI references.
    public AutoCompleteTextView mEmailView;
    public EditText mPasswordView;
    public View mProgressView;
    public View mLoginFormView;
    public Button mEmailRegButton;

    /**
     * Non-null while an attempt is running or has reached Firebase sign-in, which makes
     * attemptLogin and attemptRegister return at once.
     */
    public AsyncTask<Void, Void, EmailLoginProvider> mAuthTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(tv.privotia.android.app.R.layout.activity_email_login);

        mEmailView = (AutoCompleteTextView) findViewById(tv.privotia.android.app.R.id.email);

        mPasswordView = (EditText) findViewById(tv.privotia.android.app.R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Either the login IME action or IME_NULL, which the platform passes for the Enter
                // key, submits the form; returning true consumes the event.
                if (id == tv.privotia.android.app.R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button mEmailSignInButton = (Button) findViewById(tv.privotia.android.app.R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        mEmailRegButton = (Button) findViewById(tv.privotia.android.app.R.id.email_reg_button);
        mEmailRegButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRegister();
            }
        });

        mLoginFormView = findViewById(tv.privotia.android.app.R.id.login_form);
        mProgressView = findViewById(tv.privotia.android.app.R.id.login_progress);
    }

    /**
     * Login and registration both reach this callback (mAuthTask stays set on success). A
     * registration that made this device's account an e-mail account (/emchange) reports
     * R_NEW_USER; one that created another account (/emreg) and a login report R_OLD_USER, so
     * the device takes that account's pid. mValidEmail was set just before the user was requested.
     */
    @Override
    public void onUserChanged(User currentUser) {
        currentUser.removeOnUserChangedListener(this);
        currentUser.setEmail(mValidEmail);
        setResult(mAuthTask instanceof UserRegTask && ((UserRegTask) mAuthTask).mEmailChange ? R_NEW_USER : R_OLD_USER);
        finish();
    }

    public static String regex = "^[\\w!#$%&'*+/=?`{|}~^-]+(?:\\.[\\w!#$%&'*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}$";
    public static Pattern pattern = Pattern.compile(regex);
    /**
     * Null until a Firebase sign-in succeeds.
     */
    public String mValidEmail = null;

    /**
     * Validates exactly like attemptLogin and differs only in starting a UserRegTask.
     */
    private void attemptRegister() {
        if (mAuthTask != null) {
            return;
        }

        mEmailView.setError(null);
        mPasswordView.setError(null);

        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        // The password is checked before the e-mail and each failing check overwrites focusView,
        // so when both fail both fields show errors but focus goes to the e-mail field.
        boolean cancel = false;
        View focusView = null;
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        } else if (!isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        // focusView is non-null here, because every branch that sets cancel also sets it.
        if (cancel) {
            focusView.requestFocus();
        } else {
            // The form is hidden and the task stored before it runs, so a second tap meets a
            // non-null mAuthTask and is ignored.
            showProgress(true);
            mAuthTask = new UserRegTask(email, password);
            mAuthTask.execute((Void) null);
        }
    }

    private void attemptLogin() {
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        // Same order as in attemptRegister: the password is checked first, so when both fields
        // fail focus lands on the e-mail field.
        boolean cancel = false;
        View focusView = null;
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        } else if (!isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            showProgress(true);
            mAuthTask = new UserLoginTask(email, password);
            mAuthTask.execute((Void) null);
        }
    }

    private boolean isEmailValid(String email) {
        try {
            // matches requires the whole string to fit the pattern, not just a substring; any
            // exception during matching counts as invalid.
            return pattern.matcher(email).matches();
        } catch (Exception ex) {
            return false;
        }
    }

    private boolean isPasswordValid(String password) {
        // Requires at least 5 characters: "abcd" fails and "abcde" passes.
        return password.length() > 4;
    }

    private void showProgress(final boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Runs the login check off the UI thread; onPostExecute then runs on the UI thread and either
     * restores the form or hands over to Firebase sign-in.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, EmailLoginProvider> {

        public final String mEmail;
        public final String mPassword;
        public String mErrorMsg;

        public UserLoginTask(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        @Override
        public EmailLoginProvider doInBackground(Void... params) {
            // An IOException turns into a null result with its message kept, which onPostExecute
            // tells apart from a provider answer that is not a success.
            mErrorMsg = null;
            EmailLoginProvider elp;
            try {
                elp = new EmailLoginProvider(mEmail, mPassword);
                elp.doCheck();
            } catch (IOException e) {
                mErrorMsg = e.getMessage();
                elp = null;
            }
            return elp;
        }

        @Override
        public void onPostExecute(final EmailLoginProvider emailProvider) {
            // Null means the check itself threw, so only a generic network toast is shown and the
            // form comes back.
            if (emailProvider == null) {
                String errorMsg = "signInWithCustomToken ioException: " + mErrorMsg;
                Toast.makeText(EmailLoginActivity.this, "Authentication failed, network problem", Toast.LENGTH_SHORT).show();
                mAuthTask = null;
                showProgress(false);
            }
            else if (emailProvider.isSuccess()) {
                FirebaseAuth mAuth = FirebaseAuth.getInstance();
                // The completion callback runs later; on success mAuthTask stays set and the
                // progress view stays shown while the user is requested, so no second attempt can
                // start.
                mAuth.signInWithCustomToken(emailProvider.getToken())
                        .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(Task<AuthResult> task) {
                                String completeMsg = "signInWithCustomToken:onComplete:" + task.isSuccessful();

                                // If sign in fails, display a message to the user.
                                if (!task.isSuccessful()) {
                                    task.getException();
                                    Toast.makeText(EmailLoginActivity.this, "Authentication failed.", Toast.LENGTH_SHORT).show();
                                    mAuthTask = null;
                                    showProgress(false);
                                } else {
                                    String uidMsg = "UID: " + FirebaseAuth.getInstance().getCurrentUser().getUid();
                                    mValidEmail = mEmail;
                                    User.requestInstance(FirebaseAuth.getInstance().getCurrentUser().getUid(), EmailLoginActivity.this);
                                }
                            }
                        });
            } else {
                // Code 3 puts the error on the password field and code 2 on the e-mail field; any
                // other code only restores the form, with no field error.
                if (emailProvider.getErrorCode() == 3) {
                    mPasswordView.setError(getString(R.string.error_incorrect_password));
                    mPasswordView.requestFocus();
                } else if (emailProvider.getErrorCode() == 2) {
                    mEmailView.setError(getString(R.string.error_unkown_emal));
                    mEmailView.requestFocus();
                }
                mAuthTask = null;
                showProgress(false);
            }
        }

        @Override
        public void onCancelled() {
            mAuthTask = null;
            showProgress(false);
        }
    }


    /**
     * Works like UserLoginTask but calls doReg, and it also records the provider's mEmailChange,
     * which onUserChanged reads to choose between R_NEW_USER and R_OLD_USER.
     */
    public class UserRegTask extends AsyncTask<Void, Void, EmailLoginProvider> {

        public final String mEmail;
        public final String mPassword;
        public String mErrorMsg;
        public boolean mEmailChange;

        public UserRegTask(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        @Override
        public EmailLoginProvider doInBackground(Void... params) {
            mErrorMsg = null;
            EmailLoginProvider elp;
            try {
                elp = new EmailLoginProvider(mEmail, mPassword);
                elp.doReg();
                // Copied only when doReg returns normally; after an IOException the field keeps
                // its default of false.
                mEmailChange = elp.mEmailChange;
            } catch (IOException e) {
                mErrorMsg = e.getMessage();
                elp = null;
            }
            return elp;
        }

        @Override
        public void onPostExecute(final EmailLoginProvider emailProvider) {
            // A null result means registration threw an IOException, so a network toast is shown
            // and the form returns.
            if (emailProvider == null) {
                String errorMsg = "signInWithCustomToken ioException: " + mErrorMsg;
                Toast.makeText(EmailLoginActivity.this, "Authentication failed, network problem", Toast.LENGTH_SHORT).show();
                mAuthTask = null;
                showProgress(false);
            }
            else if (emailProvider.isSuccess()) {
                FirebaseAuth mAuth = FirebaseAuth.getInstance();
                // On success this follows the same Firebase sign-in and user request as the login
                // task, keeping mAuthTask set so that onUserChanged can see it was a registration.
                mAuth.signInWithCustomToken(emailProvider.getToken())
                        .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(Task<AuthResult> task) {
                                String completeMsg = "signInWithCustomToken:onComplete:" + task.isSuccessful();

                                // If sign in fails, display a message to the user.
                                if (!task.isSuccessful()) {
                                    task.getException();
                                    Toast.makeText(EmailLoginActivity.this, "Authentication failed.", Toast.LENGTH_SHORT).show();
                                    mAuthTask = null;
                                    showProgress(false);
                                } else {
                                    String uidMsg = "UID: " + FirebaseAuth.getInstance().getCurrentUser().getUid();
                                    mValidEmail = mEmail;
                                    User.requestInstance(FirebaseAuth.getInstance().getCurrentUser().getUid(), EmailLoginActivity.this);
                                }
                            }
                        });
            } else {
                // Codes 1 and 50 each put a message on the e-mail field; any other code only
                // restores the form, with no field error.
                if (emailProvider.getErrorCode() == 1) {
                    mEmailView.setError("Email bereits registriert");
                    mEmailView.requestFocus();
                } else if (emailProvider.getErrorCode() == 50) {
                    mEmailView.setError("Diese Email ist nicht erlaubt");
                    mEmailView.requestFocus();
                }
                mAuthTask = null;
                showProgress(false);
            }
        }

        @Override
        public void onCancelled() {
            mAuthTask = null;
            showProgress(false);
        }
    }
}
