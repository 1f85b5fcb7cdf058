// Stand-in for Firebase (firebase-common): com.google.firebase.FirebaseApp.
package com.google.firebase;

import android.content.Context;

/**
 * The default app; the other Firebase stand-ins take the application context from it. As the
 * library's start-up provider does before Application.onCreate, the default app is made from the
 * process's application when it is first asked for.
 */
public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            Context applicationContext = context.getApplicationContext();
            defaultApp = new FirebaseApp(applicationContext != null ? applicationContext : context);
        }
        return defaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            Context application;
            try {
                application = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                application = null;
            }
            if (application == null) {
                throw new IllegalStateException("Default FirebaseApp is not initialized in this process."
                        + " Make sure to call FirebaseApp.initializeApp(Context) first.");
            }
            initializeApp(application);
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
