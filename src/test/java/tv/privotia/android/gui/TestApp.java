package tv.privotia.android.gui;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * The application Robolectric uses for the tests (it picks "Test" + the manifest's class). It makes
 * a new App for every test in one JVM, while Picasso keeps the singleton an earlier App.onCreate
 * set, so that is dropped before App.onCreate sets it again. Before the first app runs, the JDK's
 * TLS classes are set up with the JDK's providers first: set up while Robolectric's Conscrypt comes
 * first (as when the app's first https call runs before the backend stand-in started), they fail
 * for the rest of the JVM.
 */
public class TestApp extends App {

    private static boolean tlsReady;

    @Override
    public void onCreate() {
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
            if (!tlsReady) {
                Provider first = Security.getProviders()[0];
                Security.removeProvider(first.getName());
                try {
                    SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
                    tls.init(new KeyManager[0], new TrustManager[0], null);
                    tls.createSSLEngine();
                } finally {
                    Security.insertProviderAt(first, 1);
                }
                tlsReady = true;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
