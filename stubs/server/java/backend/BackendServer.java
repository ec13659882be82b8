// Stand-in server replacing the app's unreachable backend hosts (api.example, auth.example,
// files.example, media-api.example, media-files.example, stats.example, login.example,
// mobile-login.example and the media hosts). The app reaches it as an HTTP proxy
// (http.proxyHost/https.proxyHost = 127.0.0.1:<port>): plain requests arrive with absolute URIs,
// https hosts arrive as CONNECT tunnels that this server terminates with the self-signed
// certificate in tls/server.p12 (clients trust tls/trust.p12). This class is the small HTTP/1.1
// transport; the state and the routes are in Backend.
package backend;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class BackendServer {
    private static final String TLS_PASSWORD = "changeit";

    private final ServerSocket serverSocket;
    private final File dir;
    private final Backend backend;
    private final SSLContext tls;
    private final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());
    private volatile boolean running = true;

    private BackendServer(int port, File dir) throws IOException {
        this.dir = dir;
        this.backend = new Backend(dir);
        this.tls = loadTls(new File(dir, "tls/server.p12"));
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "backend-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port. Seed and media come from stubs/server. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port, findDir());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public Backend getBackend() {
        return backend;
    }

    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        synchronized (open) {
            for (Socket socket : open) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            open.clear();
        }
    }

    /** Points this JVM's http and https proxies at this server and trusts its certificate. */
    public void installAsJvmProxy() {
        String port = String.valueOf(getPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.setProperty("javax.net.ssl.trustStore", new File(dir, "tls/trust.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", TLS_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        final BackendServer server = start(port);
        System.out.println("Backend stand-in listening on 127.0.0.1:" + server.getPort()
                + " (use it as HTTP proxy; data from " + server.dir.getAbsolutePath() + ")");
        final CountDownLatch done = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                server.stop();
                done.countDown();
            }
        }));
        done.await();
    }

    private static File findDir() {
        String prop = System.getProperty("backend.dir");
        if (prop != null) {
            return new File(prop);
        }
        File d = new File("").getAbsoluteFile();
        while (d != null) {
            File candidate = new File(d, "stubs/server");
            if (new File(candidate, "seed.json").isFile()) {
                return candidate;
            }
            if (new File(d, "seed.json").isFile() && new File(d, "media").isDirectory()) {
                return d;
            }
            d = d.getParentFile();
        }
        throw new IllegalStateException("stubs/server/seed.json not found; set -Dbackend.dir");
    }

    private static SSLContext loadTls(File keystore) throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, TLS_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, TLS_PASSWORD.toCharArray());
            // Under Robolectric, Conscrypt (once installed) comes first and breaks the JDK's own
            // TLS; before that, the JDK's TLS sets up its curves now, with the providers present.
            SSLContext ctx = Security.getProvider("Conscrypt") != null
                    ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            ctx.createSSLEngine();
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot load " + keystore, e);
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Socket socket = serverSocket.accept();
                open.add(socket);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            serve(socket);
                        } catch (IOException ignored) {
                        } finally {
                            open.remove(socket);
                            try {
                                socket.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }, "backend-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    /** Reads requests from one connection until it closes; CONNECT turns it into a TLS tunnel. */
    private void serve(Socket socket) throws IOException {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        OutputStream out = new BufferedOutputStream(socket.getOutputStream());
        while (running) {
            String line = readLine(in);
            while (line != null && line.isEmpty()) {
                line = readLine(in);
            }
            if (line == null) {
                return;
            }
            String[] parts = line.split(" ");
            if (parts.length < 3) {
                return;
            }
            Map<String, String> headers = new LinkedHashMap<>();
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) {
                    headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
                }
            }
            if ("CONNECT".equals(parts[0])) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, socket.getPort(), false);
                ssl.setUseClientMode(false);
                serve(ssl);
                return;
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            byte[] body = readBody(in, headers);
            Request request = new Request(parts[0], parts[1], headers, body);
            Response response;
            try {
                response = backend.handle(request);
            } catch (RuntimeException e) {
                e.printStackTrace();
                response = Response.json(500, "{\"code\":500,\"message\":\"" + e + "\",\"data\":{}}");
            }
            boolean close = "close".equalsIgnoreCase(headers.get("connection")) || "HTTP/1.0".equals(parts[2]);
            write(out, request, response, close);
            if (close) {
                return;
            }
        }
    }

    private static void write(OutputStream out, Request request, Response response, boolean close) throws IOException {
        byte[] body = response.body;
        int status = response.status;
        StringBuilder head = new StringBuilder();
        String range = request.headers.get("range");
        String contentRange = null;
        if (status == 200 && response.ranged && range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", -1);
            int start = se[0].isEmpty() ? Math.max(0, body.length - Integer.parseInt(se[1])) : Integer.parseInt(se[0]);
            int end = se[0].isEmpty() || se[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(se[1]), body.length - 1);
            // A range that starts at or past the end of the body, or ends before it starts, is
            // dropped here and the whole body goes out as 200, rather than the 416 status that
            // HTTP/1.1 gives for an unsatisfiable range.
            if (start < body.length && start <= end) {
                contentRange = "bytes " + start + "-" + end + "/" + body.length;
                byte[] part = new byte[end - start + 1];
                System.arraycopy(body, start, part, 0, part.length);
                body = part;
                status = 206;
            }
        }
        // Reason phrases are only "OK" below 300 and "Error" otherwise, so a 206 goes out as "206
        // OK" and a 404 as "404 Error", where HTTP/1.1 names them "Partial Content" and "Not
        // Found".
        head.append("HTTP/1.1 ").append(status).append(status < 300 ? " OK" : " Error").append("\r\n");
        head.append("Content-Type: ").append(response.contentType).append("\r\n");
        head.append("Content-Length: ").append(body.length).append("\r\n");
        if (response.ranged) {
            head.append("Accept-Ranges: bytes\r\n");
        }
        if (contentRange != null) {
            head.append("Content-Range: ").append(contentRange).append("\r\n");
        }
        head.append("Connection: ").append(close ? "close" : "keep-alive").append("\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!"HEAD".equals(request.method)) {
            out.write(body);
        }
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                buf.write(c);
            }
        }
        if (c == -1 && buf.size() == 0) {
            return null;
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            for (String size = readLine(in); size != null; size = readLine(in)) {
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) {
                    for (String t = readLine(in); t != null && !t.isEmpty(); t = readLine(in)) {
                        // trailers are ignored
                    }
                    break;
                }
                copy(in, body, n);
                readLine(in);
            }
        } else if (headers.containsKey("content-length")) {
            copy(in, body, Integer.parseInt(headers.get("content-length")));
        }
        return body.toByteArray();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, int n) throws IOException {
        byte[] buf = new byte[8192];
        while (n > 0) {
            int r = in.read(buf, 0, Math.min(buf.length, n));
            if (r < 0) {
                throw new IOException("body ended early");
            }
            out.write(buf, 0, r);
            n -= r;
        }
    }

    /** One parsed request: host and path from the absolute URI (or Host header), and all params. */
    public static class Request {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> headers;
        public final byte[] body;
        /** Query, urlencoded, multipart text and top-level JSON fields, in that order of precedence (later wins). */
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();
        public final Map<String, String> fileNames = new HashMap<>();

        Request(String method, String target, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.headers = headers;
            this.body = body;
            String rawPath = target;
            String rawQuery = null;
            String authority = headers.get("host");
            if (target.startsWith("http://") || target.startsWith("https://")) {
                int slash = target.indexOf('/', target.indexOf("//") + 2);
                authority = slash < 0 ? target.substring(target.indexOf("//") + 2) : target.substring(target.indexOf("//") + 2, slash);
                rawPath = slash < 0 ? "/" : target.substring(slash);
            }
            int q = rawPath.indexOf('?');
            if (q >= 0) {
                rawQuery = rawPath.substring(q + 1);
                rawPath = rawPath.substring(0, q);
            }
            String h = authority == null ? "" : authority.toLowerCase(Locale.ROOT);
            this.host = h.contains(":") ? h.substring(0, h.indexOf(':')) : h;
            this.path = decode(rawPath);
            parseForm(rawQuery);
            String type = headers.containsKey("content-type") ? headers.get("content-type") : "";
            if (type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
                parseMultipart(type);
            } else if (type.toLowerCase(Locale.ROOT).contains("x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            } else {
                parseJson(bodyText());
            }
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public String param(String name) {
            return params.get(name);
        }

        public int intParam(String name, int fallback) {
            try {
                return Integer.parseInt(params.get(name).trim());
            } catch (RuntimeException e) {
                return fallback;
            }
        }

        /**
         * A login credential (e.g. "sessionid", "userid") from a cookie, a header ("X-" prefix
         * allowed) or, when allowParams, a parameter; names compare without case, '-' and '_'.
         */
        public String credential(String name, boolean allowParams) {
            String want = norm(name);
            String cookie = headers.get("cookie");
            if (cookie != null) {
                for (String pair : cookie.split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0 && norm(pair.substring(0, eq)).equals(want)) {
                        return decode(pair.substring(eq + 1).trim());
                    }
                }
            }
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (norm(e.getKey()).equals(want)) {
                    return e.getValue();
                }
            }
            if (allowParams) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (norm(e.getKey()).equals(want)) {
                        return e.getValue();
                    }
                }
            }
            return null;
        }

        private static String norm(String name) {
            String n = name.trim().toLowerCase(Locale.ROOT);
            if (n.startsWith("x-")) {
                n = n.substring(2);
            }
            return n.replace("-", "").replace("_", "");
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        private void parseForm(String text) {
            if (text == null || text.isEmpty()) {
                return;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(decode(k), decode(v));
            }
        }

        private void parseJson(String text) {
            String t = text.trim();
            if (!t.startsWith("{")) {
                return;
            }
            try {
                JsonObject obj = new JsonParser().parse(t).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                    JsonElement v = e.getValue();
                    params.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
            } catch (RuntimeException ignored) {
                // not JSON: the raw body stays available
            }
        }

        private void parseMultipart(String type) {
            int b = type.indexOf("boundary=");
            if (b < 0) {
                return;
            }
            String boundary = "--" + type.substring(b + 9).split(";")[0].replace("\"", "").trim();
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
                if (part.startsWith("--") || !part.contains("\r\n\r\n")) {
                    continue;
                }
                int split = part.indexOf("\r\n\r\n");
                String head = part.substring(0, split);
                String content = part.substring(split + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                String name = attr(head, "name");
                String fileName = attr(head, "filename");
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (name == null) {
                    continue;
                }
                if (fileName != null) {
                    files.put(name, bytes);
                    fileNames.put(name, fileName);
                } else {
                    params.put(name, new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }

        private static String attr(String head, String key) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
            return m.find() ? new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : null;
        }
    }

    /** A response body with its status and type; ranged bodies answer Range requests. */
    public static class Response {
        final int status;
        final String contentType;
        final byte[] body;
        final boolean ranged;

        Response(int status, String contentType, byte[] body, boolean ranged) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.ranged = ranged;
        }

        static Response json(int status, String json) {
            return new Response(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8), false);
        }

        static Response file(byte[] bytes, String name) {
            String n = name.toLowerCase(Locale.ROOT);
            String type = n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                    : n.endsWith(".mp4") ? "video/mp4" : n.endsWith(".gif") ? "image/gif"
                    : n.endsWith(".ttf") || n.endsWith(".otf") ? "font/ttf" : "application/octet-stream";
            return new Response(200, type, bytes, true);
        }
    }
}
