// Stands in for the download and update servers the app fetches from over https
// (downloads.example: the Windows components catalog and archives; updates.example: the app update
// manifest, APK and delta patch). Files are served from the data folder, one folder per host name,
// with their real size (Content-Length) and SHA-256 (X-Checksum-SHA256). Endpoints that answer
// with logic rather than a file are added to ROUTES (itch.io and api.itch.io: ItchStub; GOG: GogStub; Steam's store API: SteamStub).
package com.caltania.cmod.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public final class StubServer {
    /** Handlers by "host/path prefix", tried before the data folder. */
    static final Map<String, HttpHandler> ROUTES = new LinkedHashMap<>();

    interface Route {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** Android's org.json throws checked exceptions; a route's failure reaches the server as an IOException. */
    static HttpHandler wrap(Route route) {
        return e -> {
            try {
                route.handle(e);
            } catch (IOException x) {
                throw x;
            } catch (Exception x) {
                throw new IOException(x);
            }
        };
    }

    /** A query string or form body, decoded; a repeated name keeps its last value. */
    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return values;
    }

    static void text(HttpExchange e, int status, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        e.getResponseHeaders().set("Content-Type", type);
        e.sendResponseHeaders(status, body.length);
        try (OutputStream out = e.getResponseBody()) { out.write(body); }
    }

    static void send(HttpExchange e, int status, JSONObject json) throws IOException {
        text(e, status, "application/json", json.toString());
    }

    static {
        ItchStub.install();
        GogStub.install();
        SteamStub.install();
    }

    private StubServer() {}

    /** The data folder is read on every request, so a run may point -Dstubs.data elsewhere. */
    static Path data() {
        return Paths.get(System.getProperty("stubs.data", "stubs/data"));
    }

    /**
     * Binds 127.0.0.1:port with the certificate in -Dstubs.keystore. While another run holds the
     * port, it waits for it (up to ten minutes) instead of failing.
     */
    public static HttpsServer start(int port) throws Exception {
        char[] password = System.getProperty("stubs.keystore.password", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stub-tls/server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = null;
        for (long deadline = System.currentTimeMillis() + 600_000; server == null; ) {
            try {
                server = HttpsServer.create(new InetSocketAddress(System.getProperty("stubs.address", "127.0.0.1"), port), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) throw e;
                System.err.println("stub server: 127.0.0.1:" + port + " is busy, waiting");
                Thread.sleep(2000);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", StubServer::handle);
        server.start();
        // One request to itself before any test runs: it checks the certificate and port, and sets
        // up the JDK's TLS classes while only the JDK's providers are installed (Robolectric adds
        // Conscrypt later, which can't build them).
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(keys);
        SSLContext client = SSLContext.getInstance("TLS", "SunJSSE");
        client.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection check = (HttpsURLConnection) new URL("https://localhost:" + port + "/").openConnection();
        check.setSSLSocketFactory(client.getSocketFactory());
        check.getResponseCode();
        check.disconnect();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            for (Map.Entry<String, HttpHandler> route : ROUTES.entrySet()) {
                if ((host + path).startsWith(route.getKey())) {
                    route.getValue().handle(exchange);
                    return;
                }
            }
            serveFile(exchange, host, path);
        }
    }

    private static void serveFile(HttpExchange exchange, String host, String path) throws IOException {
        Path root = data().resolve(host).normalize();
        Path file = root.resolve(path.substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = Files.readAllBytes(file);
        try {
            exchange.getResponseHeaders().set("X-Checksum-SHA256",
                    HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body)));
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type",
                file.toString().endsWith(".json") ? "application/json" : "application/octet-stream");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the server on its own: java -cp target/test-classes com.caltania.cmod.stubs.StubServer */
    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 443);
        System.out.println("stub server on 127.0.0.1, serving " + data().toAbsolutePath());
    }
}
