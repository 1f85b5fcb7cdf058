/*
 * connect opens the socket, writes the request, then reads the status line and headers into
 * mHeaders, leaving mInput positioned at the first body byte. Every accessor that needs the
 * response calls connect first. The first accessor therefore performs the exchange, and later ones
 * reuse its result while connected is true. The body is read from the same socket until disconnect
 * closes it.
 */
package tv.privotia.android.api.player.datasource;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A plain http connection of its own over a socket, for cleartext URLs. It sends one HTTP/1.0
 * request with the request properties (through the system's http proxy, if one is set) and
 * reads the body until the server closes the connection.
 */
public class LocalHttpURLConnection extends HttpURLConnection {

    private Socket mSocket;
    private InputStream mInput;
    /**
     * Set when a system HTTP proxy is chosen; it switches the request line to the absolute-URL
     * form.
     */
    private boolean mUsingProxy;
    /** Index 0 holds the status line with a null key. */
    private final List<String[]> mHeaders = new ArrayList<String[]>();

    public LocalHttpURLConnection(URL url) {
        super(url);
    }

    @Override
    public void connect() throws IOException {
        if (connected) {
            return;
        }
        // Request properties are read before connected is set, because URLConnection refuses to
        // hand them out once connected.
        Map<String, List<String>> properties = getRequestProperties();
        // A URL without an explicit port reports -1, so the protocol default is used (80 for
        // http).
        int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
        InetSocketAddress address = InetSocketAddress.createUnresolved(url.getHost(), port);
        try {
            // Only the first HTTP proxy counts; DIRECT and SOCKS entries are passed over and leave
            // the direct address in place. Any failure during selection, such as a URL that is not
            // a valid URI, also falls back to connecting directly.
            for (Proxy proxy : ProxySelector.getDefault().select(url.toURI())) {
                if (proxy.type() == Proxy.Type.HTTP) {
                    address = (InetSocketAddress) proxy.address();
                    mUsingProxy = true;
                    break;
                }
            }
        } catch (Exception e) {
            // no proxy
        }
        // Cleared so that a new connect after a failed one does not keep header lines from the
        // earlier attempt.
        mHeaders.clear();
        mSocket = new Socket();
        try {
            mSocket.connect(new InetSocketAddress(address.getHostString(), address.getPort()), getConnectTimeout());
            // The read timeout applies both to reading the headers here and to every later body
            // read on mInput.
            mSocket.setSoTimeout(getReadTimeout());
            String path = url.getFile().length() == 0 ? "/" : url.getFile();
            StringBuilder request = new StringBuilder(method).append(' ').append(mUsingProxy ? url.getProtocol() + "://" + url.getAuthority() + path : path)
                    .append(" HTTP/1.0\r\nHost: ").append(url.getAuthority()).append("\r\n");
            // Each value of a property becomes its own header line, so a key with two values is
            // sent as two lines.
            for (Map.Entry<String, List<String>> property : properties.entrySet()) {
                for (String value : property.getValue()) {
                    request.append(property.getKey()).append(": ").append(value).append("\r\n");
                }
            }
            OutputStream out = mSocket.getOutputStream();
            // The blank line ends the header block. ISO-8859-1 writes each char as a single byte.
            out.write(request.append("\r\n").toString().getBytes("ISO-8859-1"));
            out.flush();
            mInput = new BufferedInputStream(mSocket.getInputStream());
            String line;
            // Lines are read until the blank separator or end of stream. The first line is always
            // stored as the status line with a null key, even if it contains a colon. Later lines
            // without a colon also get a null key.
            while ((line = readLine(mInput)) != null && line.length() > 0) {
                int colon = mHeaders.isEmpty() ? -1 : line.indexOf(':');
                mHeaders.add(colon < 0 ? new String[]{null, line} : new String[]{line.substring(0, colon).trim(), line.substring(colon + 1).trim()});
            }
            // "HTTP/1.1 206 Partial Content" splits into three parts, with the reason phrase kept
            // whole; "HTTP/1.1 200" gives two parts and an empty message.
            String[] status = mHeaders.isEmpty() ? new String[0] : mHeaders.get(0)[1].split(" ", 3);
            if (status.length < 2 || !status[0].startsWith("HTTP/")) {
                throw new IOException("No http response from " + url);
            }
            // A non-numeric code throws NumberFormatException, which the catch below turns into an
            // IOException after closing the socket.
            responseCode = Integer.parseInt(status[1]);
            responseMessage = status.length > 2 ? status[2] : "";
        } catch (IOException | RuntimeException e) {
            disconnect();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        // Set only after a fully parsed response, so a failed attempt leaves connected false and
        // the next accessor tries again.
        connected = true;
    }

    /**
     * Reads one byte at a time, so nothing past the header block is taken from the stream. Every
     * '\r' is dropped. Returns null only when the stream ends before any byte of a new line.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return b == -1 && line.size() == 0 ? null : line.toString("ISO-8859-1");
    }

    @Override
    public int getResponseCode() throws IOException {
        connect();
        return responseCode;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        connect();
        // For codes of 400 and above, the body is reachable only through getErrorStream.
        if (responseCode >= 400) {
            throw new FileNotFoundException(url + " (" + responseCode + ")");
        }
        return mInput;
    }

    @Override
    public InputStream getErrorStream() {
        // Does not trigger connect. Before a successful connect, or for codes below 400, it
        // returns null.
        return connected && responseCode >= 400 ? mInput : null;
    }

    @Override
    public String getHeaderField(String name) {
        // Matches are not stopped at the first hit, so the last occurrence of a repeated name
        // wins. The status line, whose key is null, never matches.
        String value = null;
        for (String[] header : headers()) {
            if (header[0] != null && header[0].equalsIgnoreCase(name)) {
                value = header[1];
            }
        }
        return value;
    }

    @Override
    public String getHeaderField(int n) {
        // Index 0 is the status line, so getHeaderField(0) returns e.g. "HTTP/1.1 200 OK".
        return n >= 0 && n < headers().size() ? headers().get(n)[1] : null;
    }

    @Override
    public String getHeaderFieldKey(int n) {
        return n >= 0 && n < headers().size() ? headers().get(n)[0] : null;
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        // LinkedHashMap keeps the response order, with the status line first under the null key.
        Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>();
        for (String[] header : headers()) {
            if (!fields.containsKey(header[0])) {
                fields.put(header[0], new ArrayList<String>());
            }
            fields.get(header[0]).add(header[1]);
        }
        return Collections.unmodifiableMap(fields);
    }

    /**
     * Connect failures are swallowed because the header getters cannot throw IOException; each
     * call while not connected tries to connect again.
     */
    private List<String[]> headers() {
        try {
            connect();
        } catch (IOException e) {
            // no headers
        }
        return mHeaders;
    }

    @Override
    public void disconnect() {
        // Closing the socket also ends mInput, which reads from the socket's stream.
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    public boolean usingProxy() {
        return mUsingProxy;
    }
}
