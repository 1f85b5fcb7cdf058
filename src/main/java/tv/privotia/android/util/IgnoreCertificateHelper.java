/*
 * Opens HTTP or HTTPS connections wrapped by Firebase Performance instrumentation, asking for an
 * uncompressed body and using 5-second connect and read timeouts. For HTTPS it first replaces the
 * process-wide default SSL socket factory with a fresh TLS context built on the platform's default
 * trust managers. It then attaches a hostname verifier that defers to the platform default.
 */
package tv.privotia.android.util;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class IgnoreCertificateHelper
{

 /**
  * Passes every check to the default verifier, so it accepts exactly the hosts HttpsURLConnection
  * would accept without it.
  */
 public final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier()
 {
   public boolean verify(String hostname, SSLSession session)
   {
     return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
   }
 };

 public static HttpURLConnection openConnection (URL url) throws IOException
 {
   HttpURLConnection connection;

   if (url.getProtocol ().toLowerCase ().equals ("https"))
   {
     // Runs before the connection is opened so the new HttpsURLConnection picks up the replaced
     // default socket factory.
     trustAllHosts();
     final HttpsURLConnection httpsConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
     connection = httpsConnection;
     httpsConnection.setHostnameVerifier(DO_NOT_VERIFY);
     // Identity encoding asks the server for an uncompressed body.
     connection.setRequestProperty("Accept-Encoding", "identity");
   }
   else
   {
     connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
     connection.setRequestProperty("Accept-Encoding", "identity");
   }

   connection.setReadTimeout(5000);
   connection.setConnectTimeout(5000);

   return connection;
 }

 public static void trustAllHosts ()
 {
   // Install a TLS context that uses the platform's default trust managers
   try
   {
     // If creating or initialising the context throws, the exception is swallowed and the earlier
     // default factory stays in place.
     SSLContext sc = SSLContext.getInstance ("TLS");
     sc.init (null, null, new java.security.SecureRandom ());
     HttpsURLConnection.setDefaultSSLSocketFactory (sc.getSocketFactory ());
   }
   catch (Exception e)
   {
   }
 }
}
