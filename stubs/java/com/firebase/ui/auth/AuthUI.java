// Stand-in for FirebaseUI Auth 4.x (firebase-ui-auth): com.firebase.ui.auth.AuthUI.
package com.firebase.ui.auth;

import android.content.Intent;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the intent of the provider sign-in screen. The screen and the identity providers behind
 * it (Google, Facebook, Twitter) are not part of the stand-in: no activity answers the intent,
 * so no provider sign-in completes.
 */
public class AuthUI {

    private static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";
    private static final String EXTRA_PROVIDERS = "com.firebase.ui.auth.PROVIDERS";
    private static final String EXTRA_SMART_LOCK = "com.firebase.ui.auth.SMART_LOCK";

    private static final AuthUI INSTANCE = new AuthUI();

    private AuthUI() {}

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /** One identity provider. */
    public static final class IdpConfig {
        private final String providerId;

        private IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        String getProviderId() {
            return providerId;
        }

        public static final class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }

        public static final class FacebookBuilder {
            public IdpConfig build() {
                return new IdpConfig("facebook.com");
            }
        }

        public static final class TwitterBuilder {
            public IdpConfig build() {
                return new IdpConfig("twitter.com");
            }
        }
    }

    /** The common part of the sign-in intent builders. */
    public abstract static class AuthIntentBuilder {
        final ArrayList<String> providers = new ArrayList<>();

        public AuthIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            providers.clear();
            for (IdpConfig config : idpConfigs) {
                providers.add(config.getProviderId());
            }
            return this;
        }
    }

    public static final class SignInIntentBuilder extends AuthIntentBuilder {
        private boolean smartLockEnabled = true;

        private SignInIntentBuilder() {}

        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
            smartLockEnabled = enabled;
            return this;
        }

        public Intent build() {
            return new Intent(ACTION_SIGN_IN)
                    .setPackage(FirebaseApp.getInstance().getApplicationContext().getPackageName())
                    .putStringArrayListExtra(EXTRA_PROVIDERS, providers)
                    .putExtra(EXTRA_SMART_LOCK, smartLockEnabled);
        }
    }
}
