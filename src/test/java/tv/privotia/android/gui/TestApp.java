package tv.privotia.android.gui;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

import backend.Backend;

/**
 * The application Robolectric uses for the tests (it picks "Test" + the manifest's class). It makes
 * a new App for every test in one JVM, while Picasso keeps the singleton an earlier App.onCreate
 * set, so that is dropped before App.onCreate sets it again. The backend stand-in is started before
 * the first app runs: its certificate must be in the trust store, and the JDK's TLS set up, before
 * the app's first https call.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
            Backend.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
