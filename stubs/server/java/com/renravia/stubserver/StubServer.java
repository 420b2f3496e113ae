// Stands in for the app's real content and login server, which can't be had here (written from the
// app's requests, not from the real server). It runs on the loopback address only:
// - plain HTTP (serverAddress): the files of its content folder, the live MP3 stream under /live/,
//   answers to long posts, and push registrations (POST /gcp);
// - HTTPS (uploadServerAddress): POST /q-http (authenticate, get_activity_key, refreshLastActivity
//   against the content folder's users.properties), uploads (any other POST, kept and listed), and
//   the same files, where ";ssl" resources need the live session's Qid, Pls, Plt and Akey. A
//   connection to the HTTPS port that does not start with a TLS handshake is answered as plain
//   HTTP, so "http://" + uploadServerAddress reaches the HTTP side too.
// Tests and the start run it in-process (StubServer.start); it also runs alone:
//   java com.renravia.stubserver.StubServer <httpPort> <httpsPort> <contentDir> <keystore.p12> [storepass]
package com.renravia.stubserver;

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
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    public static final String POWERED_BY = "quantia stand-in";
    public static final String USERS_FILE = "users.properties";
    public static final String DEFAULT_STORE_PASSWORD = "stubpass";

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static final int TLS_HANDSHAKE = 0x16;
    // MPEG-1 Layer III bitrate indexes and their kbit/s, cycled through by the live stream.
    private static final int[] BITRATE_INDEX = {9, 5, 10, 11};
    private static final int[] BITRATE_KBPS = {128, 64, 160, 192};

    /** A request the server kept: an upload or long post, or a push registration. */
    public static final class Received {
        public final int id;
        public final String kind; // "upload" (any kept POST), "register" or "unregister" (/gcp)
        public final boolean secure;
        public final String path; // raw path, ";..." suffix included
        public final String query; // raw query, "" if none
        public final Map<String, List<String>> headers; // names case-insensitive
        public final byte[] body;
        public final String user; // the session's user id when Qid/Pls/Plt matched one, else null
        public final long time = System.currentTimeMillis();

        Received(int id, String kind, boolean secure, String path, String query,
                Map<String, List<String>> headers, byte[] body, String user) {
            this.id = id;
            this.kind = kind;
            this.secure = secure;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
            this.user = user;
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public String param(String name) {
            return formParams(query).get(name);
        }
    }

    private static final class Session {
        final String userId;
        final String userName;
        final String pls;
        final String plt;
        String act;
        long actExpires;

        Session(String userId, String userName, String pls, String plt) {
            this.userId = userId;
            this.userName = userName;
            this.pls = pls;
            this.plt = plt;
        }
    }

    private final File contentDir;
    private final ExecutorService pool;
    private final HttpServer http;
    private final HttpsServer https; // on a free loopback port, reached through httpsFront
    private final ServerSocket httpsFront;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new HashMap<String, Session>(); // by pls
    private final List<Received> uploads = new ArrayList<Received>();
    private final List<Received> registrations = new ArrayList<Received>();
    private int nextId = 1;
    private volatile boolean stopped;
    private volatile long activityKeyLifetime = 60 * 60 * 1000;
    private volatile int maxAge = 3600;
    private volatile int failureStatus;
    private final java.util.concurrent.atomic.AtomicInteger fileRequests = new java.util.concurrent.atomic.AtomicInteger();

    /**
     * Starts with the keystore named by the system properties stubserver.keystore and
     * stubserver.keystorePassword (default "stubpass"). A port of 0 takes any free port.
     */
    public static StubServer start(int httpPort, int httpsPort, File contentDir) throws IOException {
        String keystore = System.getProperty("stubserver.keystore");
        if (keystore == null) {
            throw new IOException("System property stubserver.keystore (the PKCS12 keystore) is not set");
        }
        return start(httpPort, httpsPort, contentDir, new File(keystore),
                System.getProperty("stubserver.keystorePassword", DEFAULT_STORE_PASSWORD));
    }

    public static StubServer start(int httpPort, int httpsPort, File contentDir, File keystore,
            String storePassword) throws IOException {
        return new StubServer(httpPort, httpsPort, contentDir, keystore, storePassword);
    }

    private StubServer(int httpPort, int httpsPort, File contentDir, File keystore, String storePassword)
            throws IOException {
        this.contentDir = contentDir.getCanonicalFile();
        if (!this.contentDir.isDirectory()) {
            throw new IOException("No content folder: " + contentDir);
        }
        SSLContext ssl = sslContext(keystore, storePassword.toCharArray());
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(LOOPBACK, httpPort), 50);
        http.createContext("/", new Handler(false));
        http.setExecutor(pool);
        https = HttpsServer.create(new InetSocketAddress(LOOPBACK, 0), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", new Handler(true));
        https.setExecutor(pool);
        httpsFront = new ServerSocket();
        try {
            httpsFront.setReuseAddress(true);
            httpsFront.bind(new InetSocketAddress(LOOPBACK, httpsPort), 50);
        } catch (IOException e) {
            httpsFront.close();
            throw e;
        }
        http.start();
        https.start();
        pool.execute(this::acceptFront);
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int httpsPort() {
        return httpsFront.getLocalPort();
    }

    /** "localhost:port" of the HTTP side, as the app's serverAddress preference takes it. */
    public String httpAddress() {
        return "localhost:" + httpPort();
    }

    /** "localhost:port" of the HTTPS side, as the app's uploadServerAddress preference takes it. */
    public String httpsAddress() {
        return "localhost:" + httpsPort();
    }

    public File contentDir() {
        return contentDir;
    }

    public void stop() {
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
        try {
            httpsFront.close();
        } catch (IOException ignored) {
        }
        http.stop(0);
        https.stop(0);
        pool.shutdownNow();
    }

    /** Every POST kept so far (uploads and long posts, both sides), oldest first. */
    public synchronized List<Received> uploads() {
        return new ArrayList<Received>(uploads);
    }

    /** Every POST /gcp so far, oldest first. */
    public synchronized List<Received> registrations() {
        return new ArrayList<Received>(registrations);
    }

    /** act_expires_in given with each new or refreshed activity key (default one hour). */
    public void setActivityKeyLifetime(long millis) {
        activityKeyLifetime = millis;
    }

    /** The max-age sent with files (default 3600 s). */
    public void setMaxAge(int seconds) {
        maxAge = seconds;
    }

    /** File GETs and HEADs answered so far, failed ones included. */
    public int fileRequests() {
        return fileRequests.get();
    }

    /** Non-zero: every file GET answers this status (still from this server) until set back to 0. */
    public void setFailureStatus(int status) {
        failureStatus = status;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: StubServer <httpPort> <httpsPort> <contentDir> <keystore.p12> [storepass]");
            System.exit(2);
        }
        StubServer server = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]),
                new File(args[3]), args.length > 4 ? args[4] : DEFAULT_STORE_PASSWORD);
        System.out.println("StubServer: http " + server.httpAddress() + ", https " + server.httpsAddress()
                + ", content " + server.contentDir());
        synchronized (server) {
            while (!server.stopped) {
                server.wait();
            }
        }
    }

    private static SSLContext sslContext(File keystore, char[] password) throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(keystore);
            try {
                ks.load(in, password);
            } finally {
                in.close();
            }
            // Whichever TLS provider the JVM puts first (the JDK's, or Conscrypt under Robolectric).
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot use keystore " + keystore + ": " + e, e);
        }
    }

    // ---- the HTTPS port: TLS goes to the HTTPS server, anything else to the HTTP server ----

    private void acceptFront() {
        while (!stopped) {
            try {
                final Socket client = httpsFront.accept();
                pool.execute(() -> relay(client));
            } catch (IOException e) {
                if (!stopped) {
                    e.printStackTrace();
                }
            } catch (RuntimeException e) { // pool shut down
                return;
            }
        }
    }

    private void relay(Socket client) {
        Socket upstream = null;
        try {
            InputStream in = client.getInputStream();
            int first = in.read();
            if (first < 0) {
                client.close();
                return;
            }
            int port = first == TLS_HANDSHAKE ? https.getAddress().getPort() : httpPort();
            upstream = new Socket(LOOPBACK, port);
            upstream.getOutputStream().write(first);
            final Socket up = upstream;
            pool.execute(() -> pump(client, up));
            pump(upstream, client);
        } catch (IOException | RuntimeException e) {
            // the connection just ends
        } finally {
            closeQuietly(client);
            closeQuietly(upstream);
        }
    }

    private static void pump(Socket from, Socket to) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException ignored) {
        }
    }

    // ---- requests ----

    private final class Handler implements HttpHandler {
        private final boolean secure;

        Handler(boolean secure) {
            this.secure = secure;
        }

        @Override
        public void handle(HttpExchange ex) throws IOException {
            try {
                String method = ex.getRequestMethod();
                String rawPath = ex.getRequestURI().getRawPath();
                String path = decodedPath(rawPath);
                boolean sslResource = rawPath.contains(";ssl") || String.valueOf(ex.getRequestURI().getRawQuery()).contains(";ssl");
                Session session = session(ex.getRequestHeaders(), sslResource);
                if (sslResource && session == null) {
                    send(ex, 401, "text/plain", "Not signed in, or the activity key is missing or expired\n");
                } else if ("POST".equals(method) && "/q-http".equals(path)) {
                    if (secure) {
                        login(ex);
                    } else {
                        send(ex, 403, "text/plain", "Sign in over HTTPS\n");
                    }
                } else if ("POST".equals(method) && "/gcp".equals(path)) {
                    keep(ex, secure, session, true);
                } else if ("POST".equals(method)) {
                    keep(ex, secure, session, false);
                } else if (!"GET".equals(method) && !"HEAD".equals(method)) {
                    send(ex, 405, "text/plain", "Method not allowed\n");
                } else if (path.startsWith("/_stub/")) {
                    listing(ex, path);
                } else if (path.startsWith("/live/") && "GET".equals(method)) {
                    liveStream(ex);
                } else {
                    serveFile(ex, path);
                }
            } catch (RuntimeException | IOException e) {
                if (e instanceof RuntimeException) {
                    e.printStackTrace();
                }
                try {
                    send(ex, 500, "text/plain", "Server error: " + e + "\n");
                } catch (IOException | RuntimeException ignored) {
                    // headers already sent, or the client is gone
                }
            } finally {
                ex.close();
            }
        }
    }

    private static String decodedPath(String rawPath) {
        String p = rawPath;
        int semi = p.indexOf(';');
        if (semi >= 0) {
            p = p.substring(0, semi);
        }
        try {
            return URLDecoder.decode(p.replace("+", "%2B"), "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            return p;
        }
    }

    /** The session named by Pls whose Qid and Plt match, and (if asked) whose Akey is live. */
    private synchronized Session session(Headers h, boolean needActivityKey) {
        Session s = sessions.get(String.valueOf(h.getFirst("Pls")));
        if (s == null) {
            return null;
        }
        String qid = h.getFirst("Qid");
        if (!(s.userId.equals(qid) || s.userName.equals(qid)) || !s.plt.equals(h.getFirst("Plt"))) {
            return null;
        }
        if (needActivityKey && (s.act == null || !s.act.equals(h.getFirst("Akey"))
                || System.currentTimeMillis() >= s.actExpires)) {
            return null;
        }
        return s;
    }

    // ---- POST /q-http ----

    private void login(HttpExchange ex) throws IOException {
        String request = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        Matcher root = Pattern.compile("<([A-Za-z_][\\w.-]*)([^>]*)>").matcher(request);
        String action = root.find() ? root.group(1) : "";
        Map<String, String> attrs = new HashMap<String, String>();
        if (!action.isEmpty()) {
            Matcher a = Pattern.compile("([\\w.:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')").matcher(root.group(2));
            while (a.find()) {
                attrs.put(a.group(1), unescapeXml(a.group(2) != null ? a.group(2) : a.group(3)));
            }
        }
        Map<String, String[]> users = users();
        String answer;
        synchronized (this) {
            if ("authenticate".equals(action)) {
                String id = attrs.get("id");
                String[] user = id == null ? null : users.get(id);
                if (user == null) {
                    answer = error("No account is registered under that id.");
                } else if (!user[0].equals(attrs.get("password"))) {
                    answer = error("The password is incorrect.");
                } else {
                    Session s = new Session(id, user[1], token(), token());
                    sessions.put(s.pls, s);
                    newActivityKey(s);
                    answer = "<result type=\"authenticate\" user_name=\"" + escapeXml(s.userName)
                            + "\" pls=\"" + s.pls + "\" plt=\"" + s.plt + "\"" + activityAttributes(s) + "/>";
                }
            } else if ("get_activity_key".equals(action)) {
                Session s = session(ex.getRequestHeaders(), false);
                String[] user = s == null ? null : users.get(s.userId);
                if (s == null || user == null) {
                    answer = error("Not signed in.");
                } else if (!user[0].equals(attrs.get("password"))) {
                    answer = error("The password is incorrect.");
                } else {
                    newActivityKey(s);
                    answer = "<result type=\"get_activity_key\"" + activityAttributes(s) + "/>";
                }
            } else if ("refreshLastActivity".equals(action)) {
                Session s = session(ex.getRequestHeaders(), true);
                if (s == null) {
                    answer = error("The activity key is missing or has expired.");
                } else {
                    s.actExpires = System.currentTimeMillis() + activityKeyLifetime;
                    answer = "<result type=\"refreshLastActivity\"" + activityAttributes(s) + "/>";
                }
            } else {
                answer = error("Unknown request: " + action);
            }
        }
        send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + answer);
    }

    private void newActivityKey(Session s) {
        s.act = token();
        s.actExpires = System.currentTimeMillis() + activityKeyLifetime;
    }

    private static String activityAttributes(Session s) {
        return " act=\"" + s.act + "\" act_expires_in=\"" + Math.max(0, s.actExpires - System.currentTimeMillis()) + "\"";
    }

    private static String error(String text) {
        return "<result type=\"error\"><text>" + escapeXml(text) + "</text></result>";
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return hex(b);
    }

    /** users.properties: id = password|user_name, read afresh for each login request. */
    private Map<String, String[]> users() throws IOException {
        Properties p = new Properties();
        Reader r = new InputStreamReader(new FileInputStream(new File(contentDir, USERS_FILE)), StandardCharsets.UTF_8);
        try {
            p.load(r);
        } finally {
            r.close();
        }
        Map<String, String[]> users = new HashMap<String, String[]>();
        for (String id : p.stringPropertyNames()) {
            String value = p.getProperty(id);
            int bar = value.indexOf('|');
            users.put(id, bar < 0 ? new String[] {value.trim(), id}
                    : new String[] {value.substring(0, bar).trim(), value.substring(bar + 1).trim()});
        }
        return users;
    }

    // ---- other POSTs: kept, and answered with what was received ----

    private void keep(HttpExchange ex, boolean secure, Session session, boolean registration) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
            headers.put(e.getKey(), new ArrayList<String>(e.getValue()));
        }
        String query = ex.getRequestURI().getRawQuery();
        Received r;
        synchronized (this) {
            String kind = !registration ? "upload" : body.length > 0 ? "register" : "unregister";
            r = new Received(nextId++, kind, secure, ex.getRequestURI().getRawPath(), query == null ? "" : query,
                    Collections.unmodifiableMap(headers), body, session == null ? null : session.userId);
            (registration ? registrations : uploads).add(r);
        }
        StringBuilder json = new StringBuilder(describe(r));
        Map<String, String> params = formParams(r.query);
        String contentType = String.valueOf(r.header("Content-Type"));
        String text = r.text();
        if (body.length <= 65536 && (contentType.contains("x-www-form-urlencoded")
                || text.matches("[^=&\\s]+=[^&\\s]*(&[^=&\\s]+=[^&\\s]*)*"))) {
            params.putAll(formParams(text));
        }
        json.setLength(json.length() - 1);
        json.append(",\"params\":{");
        String sep = "";
        for (Map.Entry<String, String> e : params.entrySet()) {
            json.append(sep).append(jsonString(e.getKey())).append(':').append(jsonString(e.getValue()));
            sep = ",";
        }
        json.append('}');
        if (body.length <= 4096 && !text.matches("(?s).*[\\x00-\\x08\\x0e-\\x1f\\ufffd].*")) {
            json.append(",\"body\":").append(jsonString(text));
        }
        json.append('}');
        send(ex, 200, "application/json; charset=utf-8", json.toString());
    }

    private static String describe(Received r) {
        return "{\"id\":" + r.id + ",\"kind\":" + jsonString(r.kind) + ",\"secure\":" + r.secure
                + ",\"path\":" + jsonString(r.path) + ",\"query\":" + jsonString(r.query)
                + ",\"contentType\":" + jsonString(r.header("Content-Type")) + ",\"length\":" + r.body.length
                + ",\"sha256\":" + jsonString(sha256(r.body)) + ",\"user\":" + jsonString(r.user) + "}";
    }

    /** GET /_stub/uploads, /_stub/uploads/<id> (the body as posted), /_stub/registrations. */
    private void listing(HttpExchange ex, String path) throws IOException {
        List<Received> list = path.startsWith("/_stub/registrations") ? registrations() : uploads();
        String[] parts = path.split("/");
        if (parts.length == 4) {
            for (Received r : list) {
                if (parts[3].equals(Integer.toString(r.id))) {
                    String type = r.header("Content-Type");
                    send(ex, 200, type == null ? "application/octet-stream" : type, r.body);
                    return;
                }
            }
            send(ex, 404, "text/plain", "No such item\n");
        } else if (parts.length == 3 && ("uploads".equals(parts[2]) || "registrations".equals(parts[2]))) {
            StringBuilder json = new StringBuilder("[");
            for (Received r : list) {
                json.append(json.length() > 1 ? "," : "").append(describe(r));
            }
            send(ex, 200, "application/json; charset=utf-8", json.append(']').toString());
        } else {
            send(ex, 404, "text/plain", "No such listing\n");
        }
    }

    // ---- files ----

    private File resolve(String path) throws IOException {
        for (String segment : path.split("/")) {
            if (segment.equals("..")) {
                return null;
            }
        }
        File f = new File(contentDir, path).getCanonicalFile();
        if (!f.getPath().startsWith(contentDir.getPath()) || f.equals(new File(contentDir, USERS_FILE))) {
            return null;
        }
        if (!f.isFile() && !f.getName().contains(".")) {
            for (String ext : new String[] {".html", ".xml"}) {
                File withExt = new File(f.getPath() + ext);
                if (withExt.isFile()) {
                    return withExt;
                }
            }
        }
        return f.isFile() ? f : null;
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        fileRequests.incrementAndGet();
        int failure = failureStatus;
        if (failure != 0) {
            send(ex, failure, "text/plain", "Failing on purpose with " + failure + "\n");
            return;
        }
        File f = resolve(path);
        if (f == null) {
            send(ex, 404, "text/plain", "Not found: " + path + "\n");
            return;
        }
        long length = f.length();
        long start = 0;
        long end = length - 1;
        int status = 200;
        Headers h = ex.getResponseHeaders();
        h.set("X-Powered-By", POWERED_BY);
        h.set("Content-Type", contentType(f.getName()));
        h.set("ResolvedKey", f.getName());
        h.set("Cache-Control", "max-age=" + maxAge);
        h.set("X-Resumable", "true");
        h.set("Accept-Ranges", "bytes");
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (range.matches()) {
            start = Long.parseLong(range.group(1));
            if (!range.group(2).isEmpty()) {
                end = Math.min(end, Long.parseLong(range.group(2)));
            }
            if (start >= length || start > end) {
                h.set("Content-Range", "bytes */" + length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            h.set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head || count == 0) {
            h.set("Content-Length", Long.toString(count));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, count);
        RandomAccessFile file = new RandomAccessFile(f, "r");
        try {
            file.seek(start);
            OutputStream out = ex.getResponseBody();
            byte[] buf = new byte[8192];
            while (count > 0) {
                int n = file.read(buf, 0, (int) Math.min(buf.length, count));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                count -= n;
            }
        } finally {
            file.close();
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        String ext = n.lastIndexOf('.') >= 0 ? n.substring(n.lastIndexOf('.') + 1) : "";
        switch (ext) {
            case "html": case "htm": return "text/html; charset=utf-8";
            case "xml": return "text/xml; charset=utf-8";
            case "txt": return "text/plain; charset=utf-8";
            case "css": return "text/css";
            case "js": return "application/javascript";
            case "json": return "application/json";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "mp3": return "audio/mpeg";
            case "m4a": return "audio/mp4";
            case "mp4": return "video/mp4";
            case "pdf": return "application/pdf";
            case "doc": return "application/msword";
            case "zip": return "application/zip";
            default: return "application/octet-stream";
        }
    }

    // ---- /live/...: MPEG-1 Layer III frames made here, a few at a time, then the end ----

    private void liveStream(HttpExchange ex) throws IOException {
        Map<String, String> q = formParams(ex.getRequestURI().getRawQuery());
        int frames = intParam(q, "frames", 48);
        int millis = intParam(q, "ms", 1500);
        int perBatch = 4;
        int batches = Math.max(1, (frames + perBatch - 1) / perBatch);
        Headers h = ex.getResponseHeaders();
        h.set("X-Powered-By", POWERED_BY);
        h.set("Content-Type", "audio/mpeg");
        h.set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        for (int i = 0; i < frames; i++) {
            out.write(mp3Frame(i));
            if ((i + 1) % perBatch == 0 || i == frames - 1) {
                out.flush();
                try {
                    Thread.sleep(millis / batches);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        out.close();
    }

    /** Frame i: 44.1 kHz mono, bitrate cycling 128/64/160/192 kbit/s, padded on odd rounds. */
    static byte[] mp3Frame(int i) {
        int k = i % BITRATE_KBPS.length;
        boolean padded = (i / BITRATE_KBPS.length) % 2 == 1;
        byte[] frame = new byte[144000 * BITRATE_KBPS[k] / 44100 + (padded ? 1 : 0)];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB; // sync, MPEG-1, Layer III, no CRC
        frame[2] = (byte) ((BITRATE_INDEX[k] << 4) | (padded ? 0x02 : 0)); // 44100 Hz
        frame[3] = (byte) 0xC4; // mono, original
        return frame;
    }

    // ---- helpers ----

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        Headers h = ex.getResponseHeaders();
        h.set("X-Powered-By", POWERED_BY);
        h.set("Content-Type", type);
        h.set("Cache-Control", "no-cache");
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, body.length == 0 || head ? -1 : body.length);
        if (body.length > 0 && !head) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static Map<String, String> formParams(String s) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (s == null || s.isEmpty()) {
            return params;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            try {
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                params.put(pair, "");
            }
        }
        return params;
    }

    private static int intParam(Map<String, String> q, String name, int fallback) {
        try {
            return q.containsKey(name) ? Integer.parseInt(q.get(name)) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String escapeXml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unescapeXml(String s) {
        Matcher m = Pattern.compile("&#(x?)([0-9a-fA-F]+);").matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int code = Integer.parseInt(m.group(2), m.group(1).isEmpty() ? 10 : 16);
            m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(code))));
        }
        m.appendTail(sb);
        return sb.toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String jsonString(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static String sha256(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }
}
