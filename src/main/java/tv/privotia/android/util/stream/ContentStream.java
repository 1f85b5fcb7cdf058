/*
 * Wraps an HTTP connection that has not yet been sent as a readable body stream. The constructor
 * stores the URL, the offset and the connection, then runs init(), which does several things: it
 * registers for preference changes, sends a Range header when resuming, checks the status, and
 * picks plain or gzip decoding from Content-Encoding. getData() forwards to getDataHttp() and adds
 * each chunk to dataRead, so a plain body stops once the known length is consumed. Each read that
 * is not forced checks the network against the UseWifiOnly preference, which the listener keeps
 * current. close() unregisters the listener and releases the streams.
 */
package tv.privotia.android.util.stream;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.gui.App;
import tv.privotia.android.util.Util;

public class ContentStream implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	public String url;
	
	public DataInputStream dataStream;
	
	public InputStream inputStream;
	
	public static final int MIN_BUFFER_SIZE = 1024*128;
	/**
	 * Stays -1 when the server sends no Content-Length, and then reads are never cut off by
	 * length.
	 */
	public long length = -1;
	/**
	 * Start byte asked of the server; 0 sends no Range header.
	 */
	public long offset;
	/**
	 * Total bytes handed out by getData(), compared against length.
	 */
	public int dataRead = 0;
	/**
	 * Response Date header in milliseconds, set by init(); -1 only before init().
	 */
	public long requestServerTimestamp = -1;
	public HttpURLConnection httpConnection;
	public SharedPreferences sp;
	public boolean useWifiOnly = true;
	
	/**
	 * When true, length counts compressed bytes, so getDataHttp() ignores it and reads until the
	 * stream ends.
	 */
	public boolean mUseGzip = false;

	public ContentStream(final String url, final long offset, final HttpURLConnection httpConnection) throws IOException {
		this.url = url;
		this.offset = offset;
		this.httpConnection = httpConnection;
		init();
	}
	
	public void close() {
		if (sp != null) {
			sp.unregisterOnSharedPreferenceChangeListener(this);
		}
		if (dataStream != null) {
			try {
				dataStream.close();
			} catch (final Exception e) {
				// Kann vorkommen.
			}
			dataStream = null;
		}
		// The connection is disconnected only when inputStream is null; otherwise only the streams
		// are closed.
		if (this.inputStream != null) {
			try {
				this.inputStream.close();
			} catch (final Exception e) {
				// Kann vorkommen.
			}
			this.inputStream = null;
		}else if (httpConnection != null) {
			try {
				this.httpConnection.disconnect();
			} catch (final Exception e) {
				// Kann vorkommen.
			}
			this.httpConnection = null;
		}
	}
	
	/**
	 * A -1 result is not added, so dataRead counts real bytes only; with length 1000 and reads of
	 * 600 and 400, the next call returns -1 without touching the stream.
	 */
	public int getData(final byte[] buffer, final boolean force) throws InputException, InterruptedException {
		int bytes = 0;
		bytes = getDataHttp(buffer, force);
		if (bytes != -1) dataRead += bytes;
		return bytes;
	}

	public int getDataHttp(final byte[] buffer, final boolean force) throws InputException {
		try {
			// Reading stops once dataRead reaches a known length; gzip bodies are read to their end.
			if (mUseGzip || dataRead < length || length == -1) {
				if (!force) {
					// Unless forced, a read is refused when no Wi-Fi is seen and either wifi-only
					// is set or the device is not on UMTS; the download is stopped before
					// throwing.
					if ((useWifiOnly || !Util.isUMTS()) && !Util.isWifiNoActiveCheck()) {
						DownloadController.getDownloadController().stopDownload();
						throw new InputException("Fehler");
					}
				}
				// May return fewer bytes than the buffer holds.
				return dataStream.read(buffer);
			}
		} catch (final IOException e) {
			// Wrapped so that callers handle only InputException.
			throw new InputException(e.getMessage());
		}
		return -1;
	}
	
	public long getLength() {
		return length;
	}

	public long getOffset() {
		return offset;
	}

	public long getRequestServerTimestamp() {
		return requestServerTimestamp;
	}
	
	public void init() throws IOException {
		this.sp = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
		this.sp.registerOnSharedPreferenceChangeListener(this);
		useWifiOnly = sp.getBoolean("UseWifiOnly", true);
		// For offset 5000 this sends "bytes=5000-", the rest of the file; it must be set before
		// getResponseCode() sends the request.
		if (offset != 0) {
			final StringBuilder sb = new StringBuilder();
			sb.append("bytes=");
			sb.append(offset);
			sb.append('-');
			httpConnection.setRequestProperty("Range", sb.toString());
		}
		// Statuses 200 to 300 inclusive pass, so a 206 partial reply is accepted; a 404 throws
		// with a message like url(404), after the listener is removed.
		int status = httpConnection.getResponseCode();
		boolean b = status >= 200 && status <= 300;
		if (!b) {
			this.sp.unregisterOnSharedPreferenceChangeListener(this);
			throw new HttpFileNotFoundException(url + '(' + status + ')');
		}
		String contentEncoding = httpConnection.getHeaderField("Content-Encoding");
		mUseGzip = contentEncoding != null && contentEncoding.toLowerCase().contains("gzip");
		
		if(mUseGzip){
			dataStream = new DataInputStream(new GZIPInputStream(httpConnection.getInputStream()));
		}else{
			dataStream = new DataInputStream(httpConnection.getInputStream());
		}
		
		// For a range reply this counts only the bytes from offset onward, which matches what
		// dataRead counts.
		length = httpConnection.getContentLength();
		requestServerTimestamp = httpConnection.getDate();
	}
	
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		this.sp = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
		this.sp.registerOnSharedPreferenceChangeListener(this);
		useWifiOnly = sp.getBoolean("UseWifiOnly", true);
	}

	public void stop() {
		close();
	}
}
