/*
 * Runs loopback HTTP and HTTPS servers whose one handler, serve, records each request line and any
 * body, routes on host, port, method and path to replies built from a shared Content object, and
 * gzips a reply when the client accepts gzip and the reply allows it. start does nothing while
 * servers run; otherwise it writes the hosts file, makes or reuses the TLS key material, and sets
 * the TLS system properties only where they are unset. The recorded requests, pings and tracking
 * lines grow until reset clears them and rebuilds Content from the data folder, and the list
 * accessors return copies.
 */
package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the app's backend servers (the hosts in {@link #HOSTS}) on this machine: HTTP on
 * 127.0.0.1:80 and :8080 (Wi-Fi partner and cache host), HTTPS on 127.0.0.1:443 with a
 * self-signed certificate made with keytool at the first start. The app is pointed at it by JVM
 * settings, not code ({@link #jvmFlags()}), with DIR the folder start() writes the hosts file and
 * the truststore to (the folder of -Djdk.net.hosts.file, else -Dbackend.dir, else target/backend):
 * -Djdk.net.hosts.file=DIR/hosts -Djavax.net.ssl.trustStore=DIR/truststore.p12
 * -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
 * -Djdk.tls.namedGroups=secp256r1,secp384r1. Data: stubs/server/data (or -Dbackend.data).
 */
public final class Backend {
    public static final String[] HOSTS = {
            "app.streamhub.example", "test4.app.videoportal.example", "ad.streamhub.example",
            "www.videoportal.example", "m.videoportal.example", "test4.m.videoportal.example",
            "img.cdn.example", "epg.tvguide.example", "tv.wifi-partner.example", "cachehost.example",
            "media-proxy.example", "m.videoapp.example", "survey.samplevendor.example"};
    public static final String STORE_PASSWORD = "changeit";
    /** Key-exchange groups of the JDK's TLS that also work while Conscrypt (Robolectric) is the first security provider. */
    public static final String NAMED_GROUPS = "secp256r1,secp384r1";
    private static final List<String> PING_PREFIXES = Arrays.asList("at", "mt", "em", "cv", "bt", "tt", "as", "oy", "bc", "app", "vt");

    private static volatile Content content;
    private static final List<HttpServer> servers = new ArrayList<HttpServer>();
    private static ExecutorService executor;
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private static final List<String> pings = Collections.synchronizedList(new ArrayList<String>());
    private static final List<String> trackingLines = Collections.synchronizedList(new ArrayList<String>());
    private static final Map<String, String> lastBodies = Collections.synchronizedMap(new HashMap<String, String>());

    private Backend() {
    }

    public static synchronized void start() throws Exception {
        if (!servers.isEmpty()) return;
        File dir = dir();
        dir.mkdirs();
        writeHosts(new File(dir, "hosts"));
        if (System.getProperty("jdk.tls.namedGroups") == null) System.setProperty("jdk.tls.namedGroups", NAMED_GROUPS);
        SSLContext tls = tls(dir);
        warmUp(tls);
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", truststore().getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        if (content == null) content = new Content(dataDir());
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }
        });
        InetAddress lo = InetAddress.getLoopbackAddress();
        try {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            servers.add(https);
            servers.add(HttpServer.create(new InetSocketAddress(lo, 80), 50));
            servers.add(HttpServer.create(new InetSocketAddress(lo, 8080), 50));
        } catch (IOException e) {
            for (HttpServer s : servers) s.stop(0);
            servers.clear();
            throw e;
        }
        for (HttpServer s : servers) {
            s.createContext("/", new HttpHandler() {
                public void handle(HttpExchange ex) throws IOException {
                    serve(ex);
                }
            });
            s.setExecutor(executor);
            s.start();
        }
    }

    public static synchronized void stop() {
        for (HttpServer s : servers) s.stop(0);
        servers.clear();
        if (executor != null) executor.shutdownNow();
        executor = null;
    }

    public static synchronized boolean isRunning() {
        return !servers.isEmpty();
    }

    /** Forgets every user, account, booking and record; the data files stay. */
    public static synchronized void reset() throws Exception {
        content = new Content(dataDir());
        requests.clear();
        pings.clear();
        trackingLines.clear();
        lastBodies.clear();
    }

    /** Puts the app on the partner's Wi-Fi (status.json answers with this group and these slots), or off with null. */
    public static synchronized void setWifiPartner(String group, String... slotIds) throws Exception {
        if (content == null) content = new Content(dataDir());
        synchronized (content) {
            content.partnerGroup = group;
            content.partnerSlots = new ArrayList<String>(Arrays.asList(slotIds));
        }
    }

    /** Replaces the EPG's weekly schedule with these rows, in epg.txt's format (weekdays|start|stop|title|description|season|episode). */
    public static synchronized void setEpg(String... rows) throws Exception {
        if (content == null) content = new Content(dataDir());
        synchronized (content) {
            content.epg.clear();
            for (String row : rows) content.epg.add(row.split("\\|", -1));
        }
    }

    /** Turns the playlist's nuggadcalls2 switch (the app's use of nugg.ad predictions) on or off. */
    public static synchronized void setNuggadCalls(boolean on) throws Exception {
        if (content == null) content = new Content(dataDir());
        synchronized (content) {
            content.nuggadCalls = on;
        }
    }

    /** Every request served, as "METHOD scheme://host:port/path?query". */
    public static List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    /** Requests that reached the tracking host's ping paths (LiveTracker, VAST tracking), as "/path?query". */
    public static List<String> pings() {
        synchronized (pings) {
            return new ArrayList<String>(pings);
        }
    }

    /** The TRACKING lines of all playlist requests, in arrival order. */
    public static List<String> trackingLines() {
        synchronized (trackingLines) {
            return new ArrayList<String>(trackingLines);
        }
    }

    /** The last request body posted to a path, e.g. "/plPublic/playlist6"; null if none. */
    public static String lastBody(String path) {
        return lastBodies.get(path);
    }

    public static String lastPlaylistRequest() {
        return lastBody("/plPublic/playlist6");
    }

    /** The measure points the survey server accepted, as their form fields, in arrival order. */
    public static List<Map<String, String>> measurePoints() {
        Content c = content;
        if (c == null) return Collections.emptyList();
        synchronized (c) {
            return new ArrayList<Map<String, String>>(c.measurePoints);
        }
    }

    /** The slots a pid has booked on the server, with their profile states; empty for an unknown pid. */
    public static Map<String, String> bookedSlots(String pid) {
        Content c = content;
        Content.User u = c == null ? null : c.user(pid);
        if (u == null) return Collections.emptyMap();
        synchronized (c) {
            return new LinkedHashMap<String, String>(u.booked);
        }
    }

    public static File hostsFile() {
        return new File(dir(), "hosts");
    }

    public static File truststore() {
        return new File(dir(), "truststore.p12");
    }

    /** The flags that point a JVM (the tests', the app's) at this server. */
    public static String jvmFlags() {
        return "-Djdk.net.hosts.file=" + hostsFile().getAbsolutePath()
                + " -Djavax.net.ssl.trustStore=" + truststore().getAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD + " -Djavax.net.ssl.trustStoreType=PKCS12"
                + " -Djdk.tls.namedGroups=" + NAMED_GROUPS;
    }

    public static void main(String[] args) throws Exception {
        start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                Backend.stop();
            }
        });
        System.out.println("backend on 127.0.0.1:80, :443, :8080 for " + Arrays.toString(HOSTS));
        System.out.println("JVM flags: " + jvmFlags());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- setup

    private static File dir() {
        String hosts = System.getProperty("jdk.net.hosts.file");
        if (hosts != null) return new File(hosts).getAbsoluteFile().getParentFile();
        return new File(System.getProperty("backend.dir", "target/backend")).getAbsoluteFile();
    }

    private static File dataDir() {
        return new File(System.getProperty("backend.data", "stubs/server/data")).getAbsoluteFile();
    }

    private static void writeHosts(File file) throws IOException {
        String self = "";
        File hostname = new File("/proc/sys/kernel/hostname");
        if (hostname.isFile()) self = new String(Files.readAllBytes(hostname.toPath()), StandardCharsets.US_ASCII).trim();
        StringBuilder s = new StringBuilder("127.0.0.1 localhost");
        if (!self.isEmpty() && !self.equals("localhost")) s.append(' ').append(self);
        for (String h : HOSTS) s.append(' ').append(h);
        Files.write(file.toPath(), s.append('\n').toString().getBytes(StandardCharsets.US_ASCII));
    }

    /** The server key (server.p12) and the truststore holding its certificate, made with keytool when missing. */
    private static SSLContext tls(File dir) throws Exception {
        File keys = new File(dir, "server.p12"), trust = truststore(), cert = new File(dir, "server.crt");
        boolean fresh = !keys.isFile() || !trust.isFile();
        if (fresh) {
            keys.delete();
            trust.delete();
            StringBuilder san = new StringBuilder("SAN=dns:localhost,ip:127.0.0.1");
            for (String h : HOSTS) san.append(",dns:").append(h);
            keytool("-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + HOSTS[0], "-ext", san.toString(), "-keystore", keys.getPath(),
                    "-storetype", "PKCS12", "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "backend", "-keystore", keys.getPath(), "-storetype", "PKCS12",
                    "-storepass", STORE_PASSWORD, "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "backend", "-file", cert.getPath(), "-keystore", trust.getPath(),
                    "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keys);
        try {
            ks.load(in, STORE_PASSWORD.toCharArray());
        } finally {
            in.close();
        }
        if (!fresh && !sanNames(ks).containsAll(Arrays.asList(HOSTS))) {
            keys.delete();
            trust.delete();
            return tls(dir);
        }
        KeyManagerFactory kmf;
        SSLContext ctx;
        try {
            kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            ctx = SSLContext.getInstance("TLS", "SunJSSE");
        } catch (Exception e) {
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            ctx = SSLContext.getInstance("TLS");
        }
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /**
     * Sets up the JDK's TLS classes once with the JDK's own providers first: their set-up fails when
     * another provider (Conscrypt, which Robolectric puts first) answers for the EC parameters.
     */
    private static void warmUp(SSLContext tls) {
        Provider first = Security.getProviders()[0];
        boolean foreign = !first.getClass().getName().startsWith("sun.") && !first.getClass().getName().startsWith("com.sun.");
        if (foreign) Security.removeProvider(first.getName());
        try {
            tls.createSSLEngine();
        } finally {
            if (foreign) Security.insertProviderAt(first, 1);
        }
    }

    /** The DNS names the stored certificate is made out to (a host added since it was made is missing). */
    private static List<String> sanNames(KeyStore ks) throws Exception {
        List<String> names = new ArrayList<String>();
        Collection<List<?>> san = ((X509Certificate) ks.getCertificate("backend")).getSubjectAlternativeNames();
        if (san != null) for (List<?> name : san) names.add(String.valueOf(name.get(1)));
        return names;
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    // ---------------------------------------------------------------- requests

    private static final class Reply {
        int status = 200;
        String type = "text/plain; charset=utf-8";
        byte[] body = new byte[0];
        boolean compressible = true;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }

        Reply(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    private static Reply text(String type, String body) {
        return body == null ? notFound() : new Reply(200, type, body);
    }

    private static Reply notFound() {
        return new Reply(404, "text/plain; charset=utf-8", "not found");
    }

    private static void serve(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            int port = ex.getLocalAddress().getPort();
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            String method = ex.getRequestMethod();
            byte[] body = readAll(ex.getRequestBody());
            requests.add(method + " " + (port == 443 ? "https" : "http") + "://" + host + ":" + port + path + (query == null ? "" : "?" + query));
            if (body.length > 0) lastBodies.put(path, new String(body, StandardCharsets.UTF_8));
            Reply r = route(ex, host, port, method, path, query(query), body);
            send(ex, r);
        } catch (Exception e) {
            send(ex, new Reply(500, "text/plain; charset=utf-8", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private static Reply route(HttpExchange ex, String host, int port, String method, String path,
                               Map<String, String> q, byte[] body) throws Exception {
        Content c = content;
        String[] seg = path.substring(1).split("/");
        if (host.equals("survey.samplevendor.example")) {
            Map<String, String> form = query(new String(body, StandardCharsets.UTF_8));
            if (path.equals("/api/survey") && method.equals("POST")) return text("application/json", c.survey(form));
            if (path.equals("/api/measurepoint") && method.equals("POST")) return text("application/json", c.measurePoint(form));
            return notFound();
        }
        if (path.equals("/mandoPublic/userregnophone")) return text("text/plain; charset=utf-8", c.register(q));
        if (path.equals("/mandoPublic/useractnophone")) return text("text/plain; charset=utf-8", c.activate(q));
        if (path.equals("/plPublic/getnewcid")) return text("text/xml; charset=utf-8", c.cid(q));
        if (path.equals("/mandoPublic/seraph")) {
            Content.User u = c.user(q.get("pid"));
            return u == null ? notFound() : text("text/plain", u.clientKey);
        }
        if (path.equals("/mandoPublic/putadid")) return text("application/json", c.adId(q));
        if (path.equals("/plPublic/playlist6") && method.equals("POST")) return playlist(c, new String(body, StandardCharsets.UTF_8));
        if (path.equals("/plPublic/flipper")) return text("text/xml; charset=utf-8", c.flipper(q));
        if (path.equals("/plPublic/esclips")) return text("application/json", c.recommendations(q));
        if (path.equals("/plPublic/getcat")) return text("application/json", c.catalogJson(q));
        if (path.equals("/adPublic/adsorder") && method.equals("POST")) return text("application/json", c.adsOrder(new String(body, StandardCharsets.UTF_8)));
        if (path.equals("/mandoPublic/emlogin")) return text("application/json", c.emailLogin(q));
        if (path.equals("/mandoPublic/emreg")) return text("application/json", c.emailRegister(q, false));
        if (path.equals("/mandoPublic/emchange")) return text("application/json", c.emailRegister(q, true));
        if (path.equals("/vast/wrapper") || path.equals("/vast/inline")) return text("text/xml; charset=utf-8", c.vast(path.endsWith("wrapper"), q));
        if (path.equals("/media/epg/epg-eotv.json")) return text("application/json", c.epgJson());
        if (path.equals("/media/epg/epg-eotv.timestamp")) return text("text/plain", c.epgTimestamp());
        if (path.equals("/cachehost/status.json")) {
            return port == 8080 && host.equals("tv.wifi-partner.example") ? text("application/json", c.partnerStatus()) : notFound();
        }
        if (seg.length == 5 && seg[0].equals("media") && seg[1].equals("privacy") && seg[4].equals("privacy_android.json")) {
            byte[] p = c.privacy(seg[2]);
            return p == null ? notFound() : new Reply("application/json", p);
        }
        if (seg.length == 5 && seg[0].equals("media") && seg[1].equals("catalog")) {
            byte[] zip = c.catalogZip(seg[3], seg[4]);
            if (zip == null) return notFound();
            Reply r = new Reply("application/zip", zip);
            r.compressible = false;
            return r;
        }
        if (seg.length > 1 && seg[0].equals("media")) return media(ex, c, path.substring("/media/".length()));
        if (PING_PREFIXES.contains(seg[0])) {
            pings.add(path + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery()));
            Reply r = new Reply(200, "text/plain", "1");
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if (cookie == null || !cookie.matches("(.*;\\s*)?id=.*")) r.headers.put("Set-Cookie", "id=" + c.token(8) + "; Path=/");
            return r;
        }
        return notFound();
    }

    private static Reply playlist(Content c, String body) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        List<String> tracking = new ArrayList<String>();
        boolean inTracking = false;
        for (String line : body.split("\n", -1)) {
            if (inTracking) {
                if (!line.isEmpty()) tracking.add(line);
            } else if (line.startsWith("TRACKING=")) {
                inTracking = true;
                if (line.length() > 9) tracking.add(line.substring(9));
            } else if (line.indexOf('=') > 0) {
                fields.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
            }
        }
        String xml = c.playlist(fields, tracking);
        if (!xml.contains("<errorcode>")) trackingLines.addAll(tracking);
        return text("text/xml; charset=utf-8", xml);
    }

    /** A file under data/media (enc/... the same file DESede-CTR encrypted), honouring "Range: bytes=N-[M]". */
    private static Reply media(HttpExchange ex, Content c, String rel) throws Exception {
        boolean enc = rel.startsWith("enc/");
        if (enc) rel = rel.substring(4);
        String name = decode(rel);
        File root = new File(c.dir, "media").getCanonicalFile();
        File f = new File(root, name).getCanonicalFile();
        File unzipped = new File(f.getPath().replaceFirst("\\.zip$", ""));
        if (!f.getPath().startsWith(root.getPath() + File.separator) || !(f.isFile() || name.endsWith(".zip") && unzipped.isDirectory())) return notFound();
        byte[] data = f.isFile() ? Files.readAllBytes(f.toPath()) : Content.zip(unzipped);
        if (enc) {
            data = c.encrypted(name, data);
            if (data == null) return notFound();
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        Reply r = new Reply(type, data);
        r.compressible = false;
        r.headers.put("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            String[] p = range.substring(6).split("-", -1);
            long from = Long.parseLong(p[0]);
            long to = p[1].isEmpty() ? data.length - 1 : Math.min(Long.parseLong(p[1]), data.length - 1);
            if (from >= data.length || from > to) {
                Reply bad = new Reply(416, "text/plain", "");
                bad.headers.put("Content-Range", "bytes */" + data.length);
                return bad;
            }
            r.status = 206;
            r.body = Arrays.copyOfRange(data, (int) from, (int) to + 1);
            r.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        return r;
    }

    private static void send(HttpExchange ex, Reply r) throws IOException {
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", r.type);
        for (Map.Entry<String, String> e : r.headers.entrySet()) h.add(e.getKey(), e.getValue());
        byte[] body = r.body;
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (r.compressible && body.length > 0 && accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(out);
            gz.write(body);
            gz.close();
            body = out.toByteArray();
            h.set("Content-Encoding", "gzip");
        }
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (head) h.set("Content-Length", String.valueOf(body.length));
        boolean chunked = h.containsKey("Content-Encoding");
        ex.sendResponseHeaders(r.status, head || body.length == 0 ? -1 : chunked ? 0 : body.length);
        if (!head && body.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<String, String>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            q.put(decode(k), decode(v));
        }
        return q;
    }

    private static String decode(String s) throws IOException {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) != -1; ) out.write(b, 0, n);
        in.close();
        return out.toByteArray();
    }
}
