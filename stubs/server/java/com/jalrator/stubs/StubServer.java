// Stand-in for every remote host the app calls (see stubs/server/hosts): one JDK HTTP(S) server on the
// address -Dstub.ip (default 127.0.0.1), ports 443 and 80, choosing the handler by Host header and path.
// Each area's answers live in its own *Routes class, computed from the request.
package com.jalrator.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** What a handler sees. params = query + form + flat JSON + multipart text fields. */
    public static final class Req {
        private final String method, host, path, query, contentType;
        private final Map<String, String> params, headers;
        private final Map<String, byte[]> files;
        private final byte[] body;

        Req(String method, String host, String path, String query, String contentType, Map<String, String> params,
            Map<String, String> headers, Map<String, byte[]> files, byte[] body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.contentType = contentType;
            this.params = params;
            this.headers = headers;
            this.files = files;
            this.body = body;
        }

        public String method() { return method; }
        public String host() { return host; }
        public String path() { return path; }
        public String query() { return query; }
        public String contentType() { return contentType; }
        public Map<String, String> params() { return params; }
        public Map<String, byte[]> files() { return files; }
        public byte[] body() { return body; }
        public String header(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }
        public String param(String name, String fallback) { return params.getOrDefault(name, fallback); }
    }

    /** What a handler answers. */
    public static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        private Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply status(int status, String contentType, byte[] body) { return new Reply(status, contentType, body); }
        public static Reply json(String json) { return json(200, json); }
        public static Reply json(int status, String json) { return status(status, "application/json; charset=utf-8", utf8(json)); }
        public static Reply text(String text) { return status(200, "text/plain; charset=utf-8", utf8(text)); }
        public static Reply html(String html) { return status(200, "text/html; charset=utf-8", utf8(html)); }
        public static Reply bytes(String contentType, byte[] body) { return status(200, contentType, body); }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    static final String IP = System.getProperty("stub.ip", "127.0.0.1");
    private static final Map<String, Function<Req, Reply>> ROUTES = new ConcurrentHashMap<>();
    private static final Map<String, Function<Req, Reply>> PREFIXES = new ConcurrentHashMap<>();
    private static HttpServer https, http;
    private static final AtomicInteger OPEN = new AtomicInteger();

    static {
        // area routes (one line each)
        LauncherRoutes.register();
        BrowserRoutes.register();
        ComicAppsRoutes.register();
        MhzRoutes.register();
        NetToolsBRoutes.register();
        NovelVodRoutes.register();
        NetToolsARoutes.register();
        MediaDramaRoutes.register();
    }

    private StubServer() {
    }

    public static void route(String host, String path, Function<Req, Reply> handler) {
        ROUTES.put(host + " " + path, handler);
    }

    public static void routePrefix(String host, String prefix, Function<Req, Reply> handler) {
        PREFIXES.put(host + " " + prefix, handler);
    }

    /** Binds IP:443 (TLS, certificate from -Dstub.keystore) and IP:80; once per JVM. */
    public static synchronized void ensureStarted() throws Exception {
        if (https != null) return;
        SSLContext ssl = sslContext();
        // Sets up the JDK's TLS tables now, before Robolectric puts Conscrypt first among the JVM's
        // security providers (the JDK's TLS code cannot build its key-exchange groups from Conscrypt's).
        ssl.createSSLEngine().getSupportedCipherSuites();
        HttpsServer s = HttpsServer.create(new InetSocketAddress(IP, 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer plain = HttpServer.create(new InetSocketAddress(IP, 80), 0);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        for (HttpServer srv : List.of(s, plain)) {
            srv.createContext("/", ex -> {
                OPEN.incrementAndGet();
                try {
                    handle(ex);
                } finally {
                    OPEN.decrementAndGet();
                }
            });
            srv.setExecutor(pool);
            srv.start();
        }
        https = s;
        http = plain;
    }

    /** How many requests are being answered right now (the tests let them finish before the next test). */
    public static int open() {
        return OPEN.get();
    }

    private static SSLContext sslContext() throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-net/server.p12"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String host = Objects.toString(ex.getRequestHeaders().getFirst("Host"), "")
                    .replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
            Map<String, String> headers = new LinkedHashMap<>();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(Locale.ROOT), v.get(0)));
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, byte[]> files = new LinkedHashMap<>();
            String query = ex.getRequestURI().getRawQuery();
            form(query, params);
            String text = new String(body, StandardCharsets.UTF_8);
            if (ct.startsWith("application/json")) json(text, params);
            else if (ct.startsWith("application/x-www-form-urlencoded")) form(text, params);
            else if (ct.startsWith("multipart/form-data")) multipart(body, ct, params, files);
            Req req = new Req(ex.getRequestMethod(), host, path, query, ct, params, headers, files, body);

            Reply reply;
            Function<Req, Reply> h = ROUTES.get(host + " " + path);
            if (h == null) h = longestPrefix(host, path);
            try {
                reply = h == null ? Reply.json(404, "{\"code\":404,\"message\":\"not found\",\"path\":" + q(path) + "}")
                        : h.apply(req);
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = Reply.json(500, "{\"code\":500,\"message\":" + q(String.valueOf(e)) + "}");
            }
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
            reply.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(reply.status, head ? -1 : (reply.body.length == 0 ? -1 : reply.body.length));
            if (!head) ex.getResponseBody().write(reply.body);
        }
    }

    private static Function<Req, Reply> longestPrefix(String host, String path) {
        String best = null;
        for (String key : PREFIXES.keySet()) {
            String prefix = key.substring(key.indexOf(' ') + 1);
            if (key.startsWith(host + " ") && path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        return best == null ? null : PREFIXES.get(host + " " + best);
    }

    /** A JSON string literal. */
    public static String q(String s) {
        if (s == null) return "null";
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** A data file of stubs/server/resources/stubs/, as text. */
    public static String resource(String name) {
        return new String(resourceBytes(name), StandardCharsets.UTF_8);
    }

    public static byte[] resourceBytes(String name) {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubs/" + name)) {
            if (in == null) throw new IllegalArgumentException("no stand-in data " + name);
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A real PNG of one colour. */
    public static byte[] png(int w, int h, int rgb) {
        return image(w, h, rgb, "png");
    }

    /** A real JPEG of one colour. */
    public static byte[] jpeg(int w, int h, int rgb) {
        return image(w, h, rgb, "jpg");
    }

    private static byte[] image(int w, int h, int rgb, String format) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void form(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static final Pattern JSON_FIELD =
            Pattern.compile("\"([^\"]+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|-?[0-9.eE+-]+|true|false|null)");

    /** Flat fields of a JSON body (string values unescaped for \" and \\ only). */
    private static void json(String text, Map<String, String> into) {
        Matcher m = JSON_FIELD.matcher(text);
        while (m.find()) {
            String v = m.group(3) != null ? m.group(3).replace("\\\"", "\"").replace("\\\\", "\\") : m.group(2);
            into.putIfAbsent(m.group(1), v);
        }
    }

    private static void multipart(byte[] body, String ct, Map<String, String> into, Map<String, byte[]> files) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
        if (!bm.find()) return;
        // ISO-8859-1 keeps one char per byte, so file parts come back byte for byte
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + bm.group(1)))) {
            int sep = part.indexOf("\r\n\r\n");
            if (sep < 0) continue;
            Matcher n = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(part.substring(0, sep));
            if (!n.find()) continue;
            String value = part.substring(sep + 4).replaceFirst("\r\n$", "");
            byte[] raw = value.getBytes(StandardCharsets.ISO_8859_1);
            if (n.group(3) != null) files.put(n.group(1), raw);
            else into.put(n.group(1), new String(raw, StandardCharsets.UTF_8));
        }
    }
}
