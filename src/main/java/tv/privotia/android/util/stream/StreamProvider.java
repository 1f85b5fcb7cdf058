/*
 * Builds HTTP connections for streaming and hands each to a new ContentStream, whose constructor
 * sends the request and opens the body. Each connect method sets Accept-Encoding and both timeouts
 * first. connect() chooses the connection class by platform level and URL scheme, connectGet()
 * forces GET, and connectPost() writes a request body before the handover. A NoClassDefFoundError
 * raised while the connection is created becomes an IOException, so callers face one checked type.
 * logConnection() prints the response headers in debug builds.
 */
package tv.privotia.android.util.stream;

import android.os.Build;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import tv.privotia.android.api.player.datasource.LocalHttpURLConnection;
import tv.privotia.android.controller.AppInfoController;
import tv.privotia.android.hotsplots.HotsplotsHelper;
import tv.privotia.android.util.DebugHelper;

public class StreamProvider {
	

	/**
	 * Plain int codes for kinds of stream source, 0 to 3.
	 */
	public static class Source {
		public static final int bluetooth = 0;
		public static final int umts = 1;
		public static final int file = 2;
		public static final int wifi = 3;
	}
	
	/**
	 * Milliseconds, as HttpURLConnection expects: 10 s to connect and 30 s between reads.
	 */
	public static final int DEFAULT_SOCKET_CONNECTION_TIMEOUT = 10000;
	public static final int DEFAULT_SOCKET_READ_TIMEOUT = 30000;

	public static ContentStream connect(final String url, final long offset, final boolean gzip) throws IOException, ProxyException {

		HttpURLConnection httpConnection = null;
		final URL u = new URL(url); 
		
		try {
			
			// On API level 26 and up, plain http URLs get a LocalHttpURLConnection; https, and
			// every URL on older devices, get the platform connection wrapped by Firebase
			// Performance instrumentation.
			if (Build.VERSION.SDK_INT >= 26 && "http".equals(u.getProtocol())) {
	            httpConnection = new LocalHttpURLConnection(u);
	        } else {
	        	httpConnection = (HttpURLConnection) (URLConnection) FirebasePerfUrlConnection.instrument(u.openConnection());
	        }
			
		} catch (NoClassDefFoundError e) {
			throw new IOException(e);
		}
		// Offering gzip lets ContentStream detect Content-Encoding and decompress; "identity"
		// alone asks for an uncompressed body whose Content-Length matches the bytes read.
		if(gzip){
			httpConnection.setRequestProperty("Accept-Encoding", "identity, gzip");
		}else{
			httpConnection.setRequestProperty("Accept-Encoding", "identity");
		}
		httpConnection.setReadTimeout(StreamProvider.DEFAULT_SOCKET_READ_TIMEOUT);
		httpConnection.setConnectTimeout(StreamProvider.DEFAULT_SOCKET_CONNECTION_TIMEOUT);
		// Nothing has been sent yet, so ContentStream can still add the Range header for offset.
		return new ContentStream(url, offset, httpConnection);
	}
	
	/**
	 * Unlike connect(), this always uses the instrumented platform connection, whatever the API
	 * level or scheme.
	 */
	public static ContentStream connectGet(final String url, final long offset, final boolean gzip) throws IOException, ProxyException {

		HttpURLConnection httpConnection = null;
		
		try {
			httpConnection = (HttpURLConnection) (URLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
		} catch (NoClassDefFoundError e) {
			throw new IOException(e);
		}
		
		httpConnection.setRequestMethod("GET");
		if(gzip){
			httpConnection.setRequestProperty("Accept-Encoding", "identity, gzip");
		}else{
			httpConnection.setRequestProperty("Accept-Encoding", "identity");
		}
		httpConnection.setReadTimeout(StreamProvider.DEFAULT_SOCKET_READ_TIMEOUT);
		httpConnection.setConnectTimeout(StreamProvider.DEFAULT_SOCKET_CONNECTION_TIMEOUT);
		return new ContentStream(url, offset, httpConnection);
	}
	
	
	/**
	 * The body is sent here, before ContentStream reads the response.
	 */
	public static ContentStream connectPost(final String url, final long offset, final String data, final boolean gzip) throws IOException, ProxyException {

		HttpURLConnection httpConnection = null;
		
		try {
			httpConnection = (HttpURLConnection) (URLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
		} catch (NoClassDefFoundError e) {
			throw new IOException(e);
		}
		
		httpConnection.setRequestMethod("POST");
		if(gzip){
			httpConnection.setRequestProperty("Accept-Encoding", "identity, gzip");
		}else{
			httpConnection.setRequestProperty("Accept-Encoding", "identity");
		}
		httpConnection.setDoOutput(true);
		
		// On a Hotsplots connection the read timeout is doubled, to 60 s.
		if (HotsplotsHelper.getInstance().isHotsplotsConnection()){
			httpConnection.setReadTimeout(StreamProvider.DEFAULT_SOCKET_READ_TIMEOUT * 2);
		}else{
			httpConnection.setReadTimeout(StreamProvider.DEFAULT_SOCKET_READ_TIMEOUT);
		}
		httpConnection.setConnectTimeout(StreamProvider.DEFAULT_SOCKET_CONNECTION_TIMEOUT);
		
		OutputStream dos = httpConnection.getOutputStream();
        try {
            // Encoded with the platform default charset.
            dos.write(data.getBytes());
            dos.flush();
            dos.close();
        } catch (IOException e) {
            try {
                dos.close();
            } catch (IOException ignored) {
            }
            httpConnection.disconnect();
            throw e;
        }
		
		return new ContentStream(url, offset, httpConnection);
	}
	
	/**
	 * Reading the header fields sends the request if it has not been sent yet; the status line
	 * appears under a null key. Any exception is printed and swallowed, so logging does not break
	 * the caller.
	 */
	public static void logConnection(final HttpURLConnection c) throws IOException {
		if (AppInfoController.IS_DEBUG) {
			try {
				DebugHelper.log("logConnection", "logging " + c.getURL().toString());
				for (Map.Entry<String, List<String>> entry : c.getHeaderFields().entrySet()) {
					DebugHelper.log("logConnection", entry.getKey() + '=' + entry.getValue());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
