/*
 * Privacy policy activity: it inflates its layout, then hands itself to LoadPrivacyTask.
 */
package tv.privotia.android.gui.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import tv.privotia.android.R;

/**
 * Privacy policy screen. LoadPrivacyTask fills its textStart WebView.
 */
public class PrivacyPolicyActiviy extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        // The task is started after setContentView so that the views it fills already exist.
        new LoadPrivacyTask().execute(this);
    }
}
