/*
 * Stands in for the app's server (test stub, not shipped). One JDK HttpsServer on 127.0.0.1 answers
 * for the four hosts the app calls; the request path tells them apart (no two hosts share a path):
 *   https://northwind.example/api/da/v1/...        agent API (Da.java)
 *   https://fernvale.example/api/da/v1/photos      paper photo upload (Da.java)
 *   https://agent-api.example/api/da/v1/chat...    DA chat (Chat.java)
 *   https://updates.example/api/update/...         self-update (UpdateHost.java)
 * State lives in memory and starts from the seed in Da.seed() on every start.
 *
 * Start: java -cp <classes> com.nordafen.stub.StubServer [--port 443] [--keystore target/stub/stub.p12]
 *        [--apk target/stub/update.apk]   (stubs/prepare.sh makes the key store and the APK)
 * The app's JVM reaches it with -Djdk.net.hosts.file=stubs/hosts
 * -Djavax.net.ssl.trustStore=target/stub/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit.
 */
package com.nordafen.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    public static void main(String[] args) throws Exception {
        int port = 443;
        String keystore = "target/stub/stub.p12", apk = "target/stub/update.apk";
        for (int k = 0; k + 1 < args.length; k += 2) {
            switch (args[k]) {
                case "--port": port = Integer.parseInt(args[k + 1]); break;
                case "--keystore": keystore = args[k + 1]; break;
                case "--apk": apk = args[k + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[k]);
            }
        }
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        Da.seed();
        UpdateHost.load(apk);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("stub server on https://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Req q = new Req(ex);
            // One lock for all state: the replies stay consistent and the code stays simple.
            synchronized (StubServer.class) { r = route(q); }
        } catch (Fail f) {
            r = f.reply;
        } catch (Exception e) {
            e.printStackTrace();
            r = Reply.json(500, Json.obj("message", "stub error: " + e));
        }
        for (Map.Entry<String, String> h : r.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        ex.getResponseHeaders().set("Content-Type", r.type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(r.code, head || r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) { if (!head) out.write(r.body); }
    }

    private static Reply route(Req q) {
        if (q.path.startsWith("/api/update/")) return UpdateHost.handle(q);
        if (q.path.startsWith("/api/da/v1/chat")) return Chat.handle(q);
        if (q.path.startsWith("/api/da/v1/")) return Da.handle(q);
        throw new Fail(Reply.json(404, Json.obj("message", "no such path")));
    }

    /** One request, read whole: method, host, path, query, headers, body, JSON or multipart parts. */
    static final class Req {
        final String method, host, path;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> fields = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final Map<String, String> fileNames = new LinkedHashMap<>();
        final HttpExchange ex;
        final byte[] body;
        final boolean ar;
        Map<String, Object> json = new LinkedHashMap<>();

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            String h = header("Host");
            host = h == null ? "" : h.replaceAll(":\\d+$", "");
            path = ex.getRequestURI().getRawPath();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String p : raw.split("&")) {
                int eq = p.indexOf('=');
                if (eq > 0) query.put(p.substring(0, eq), URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
                else if (!p.isEmpty()) query.put(p, "");
            }
            body = ex.getRequestBody().readAllBytes();
            ar = !"en".equalsIgnoreCase(header("X-Locale"));
            String type = header("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) multipart(type);
            else if (body.length > 0) {
                Map<String, Object> m = Json.object(new String(body, StandardCharsets.UTF_8));
                if (m == null) throw new Fail(Reply.json(400, Json.obj("message", "body is not a JSON object")));
                json = m;
            }
        }

        String header(String name) { return ex.getRequestHeaders().getFirst(name); }

        /** A JSON or form value as trimmed text, or "" when absent or null. */
        String str(String key) {
            Object v = json.containsKey(key) ? json.get(key) : fields.get(key);
            if (v == null || v == Json.NULL) return "";
            if (v instanceof Double && ((Double) v) == Math.rint((Double) v)) v = ((Double) v).longValue();
            return v.toString().trim();
        }

        boolean has(String key) { return !str(key).isEmpty(); }

        private void multipart(String type) {
            String boundary = type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            String all = new String(body, StandardCharsets.ISO_8859_1);
            String sep = "--" + boundary;
            int at = all.indexOf(sep);
            while (at >= 0) {
                int start = at + sep.length();
                if (all.startsWith("--", start)) break;
                start += 2; // CRLF after the boundary
                int next = all.indexOf("\r\n" + sep, start);
                if (next < 0) break;
                int split = all.indexOf("\r\n\r\n", start);
                String head = all.substring(start, split);
                byte[] content = all.substring(split + 4, next).getBytes(StandardCharsets.ISO_8859_1);
                String name = head.replaceAll("(?s).*[;\\s]name=\"([^\"]*)\".*", "$1");
                if (head.contains("filename=\"")) {
                    files.put(name, content);
                    fileNames.put(name, head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
                } else fields.put(name, new String(content, StandardCharsets.UTF_8));
                at = next + 2;
            }
        }
    }

    /** A reply: status, content type, body and extra headers. */
    static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }

        static Reply json(int code, Object value) {
            return new Reply(code, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Thrown to answer at once, e.g. 401 or 422. */
    static final class Fail extends RuntimeException {
        final Reply reply;
        Fail(Reply reply) { super(null, null, false, false); this.reply = reply; }
    }

    /** 422 with {message, errors{field:[msg]}}; the message is the first field's. */
    static Fail invalid(String field, String msg) {
        return new Fail(Reply.json(422, Json.obj("message", msg, "errors", Json.obj(field, List.of(msg)))));
    }
}
