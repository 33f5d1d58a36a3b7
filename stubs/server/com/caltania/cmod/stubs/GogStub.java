// Stands in for GOG.com's servers: auth.gog.com (the sign-in page, which redirects to
// embed.gog.com/on_login_success with a code it issues, and the token endpoint, which turns that
// code or a refresh token into tokens of the account), embed.gog.com (the account's owned games,
// paged), api.gog.com (product details with their installers, and an installer file's downlink for
// an account that owns it) and cdn.gog.com (the installer files, with Range, and their checksum XML
// with the file's real size and MD5). It answers from stubs/data/gog-data: accounts.json (logins,
// user ids, owned product ids) and products.json; the files are served from stubs/data/cdn.gog.com
// and the covers from stubs/data/images.gog-statics.com. Issued codes and tokens live in memory.
package com.caltania.cmod.stubs;

import static com.caltania.cmod.stubs.StubServer.query;
import static com.caltania.cmod.stubs.StubServer.send;
import static com.caltania.cmod.stubs.StubServer.text;

import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class GogStub {
    private GogStub() {}

    /** The client id and secret the app sends (GogApi's placeholders); others are refused. */
    private static final String CLIENT_ID = "YOUR_GOG_CLIENT_ID", CLIENT_SECRET = "YOUR_GOG_CLIENT_SECRET";
    private static final String REDIRECT = "https://embed.gog.com/on_login_success?origin=client";
    /** Issued login codes, access tokens and refresh tokens, each to the user id it belongs to. */
    private static final Map<String, String> CODES = new ConcurrentHashMap<>(), ACCESS = new ConcurrentHashMap<>(), REFRESH = new ConcurrentHashMap<>();

    static void install() {
        StubServer.ROUTES.put("auth.gog.com/auth", StubServer.wrap(GogStub::page));
        StubServer.ROUTES.put("auth.gog.com/login", StubServer.wrap(GogStub::login));
        StubServer.ROUTES.put("auth.gog.com/token", StubServer.wrap(GogStub::token));
        StubServer.ROUTES.put("embed.gog.com/account/getFilteredProducts", StubServer.wrap(GogStub::library));
        StubServer.ROUTES.put("api.gog.com/products/", StubServer.wrap(GogStub::product));
        StubServer.ROUTES.put("cdn.gog.com/checksum/", StubServer.wrap(GogStub::checksum));
        StubServer.ROUTES.put("cdn.gog.com/files/", StubServer.wrap(GogStub::file));
    }

    private static JSONObject read(String name) throws Exception {
        return new JSONObject(Files.readString(StubServer.data().resolve("gog-data/" + name)));
    }

    /** The account of the request's Bearer token, or null. */
    private static JSONObject account(HttpExchange e) throws Exception {
        String header = String.valueOf(e.getRequestHeaders().getFirst("Authorization"));
        String user = header.startsWith("Bearer ") ? ACCESS.get(header.substring(7)) : null;
        JSONArray accounts = read("accounts.json").getJSONArray("accounts");
        for (int i = 0; user != null && i < accounts.length(); i++) if (accounts.getJSONObject(i).getString("user_id").equals(user)) return accounts.getJSONObject(i);
        return null;
    }

    private static boolean owns(JSONObject account, String id) throws Exception {
        JSONArray owned = account.getJSONArray("owned");
        for (int i = 0; i < owned.length(); i++) if (owned.get(i).toString().equals(id)) return true;
        return false;
    }

    /** /auth: the login form of the client given by client_id, carrying its redirect and state. */
    private static void page(HttpExchange e) throws Exception {
        Map<String, String> q = query(e.getRequestURI().getRawQuery());
        if (!CLIENT_ID.equals(q.get("client_id")) || !REDIRECT.equals(q.get("redirect_uri")) || !"code".equals(q.get("response_type"))) { text(e, 400, "text/plain", "invalid client"); return; }
        text(e, 200, "text/html", "<html><body><form method=\"post\" action=\"/login?state=" + URLEncoder.encode(q.getOrDefault("state", ""), StandardCharsets.UTF_8)
                + "\"><input name=\"username\"><input name=\"password\" type=\"password\"><button>Log in</button></form></body></html>");
    }

    /** POST /login: right username and password redirect to on_login_success with a new code. */
    private static void login(HttpExchange e) throws Exception {
        Map<String, String> form = query(new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String state = query(e.getRequestURI().getRawQuery()).getOrDefault("state", "");
        JSONArray accounts = read("accounts.json").getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("username").equals(form.get("username")) && account.getString("password").equals(form.get("password"))) {
                String code = UUID.randomUUID().toString().replace("-", "");
                CODES.put(code, account.getString("user_id"));
                e.getResponseHeaders().set("Location", REDIRECT + "&code=" + code + "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8));
                e.sendResponseHeaders(302, -1);
                return;
            }
        }
        text(e, 401, "text/html", "<html><body>Wrong username or password</body></html>");
    }

    /** /token: a code (once) or a refresh token becomes a new access and refresh token. */
    private static void token(HttpExchange e) throws Exception {
        Map<String, String> q = query(e.getRequestURI().getRawQuery());
        String user = null;
        if (CLIENT_ID.equals(q.get("client_id")) && CLIENT_SECRET.equals(q.get("client_secret"))) {
            if ("authorization_code".equals(q.get("grant_type")) && q.get("code") != null) user = CODES.remove(q.get("code"));
            else if ("refresh_token".equals(q.get("grant_type")) && q.get("refresh_token") != null) user = REFRESH.remove(q.get("refresh_token"));
        }
        if (user == null) { send(e, 400, new JSONObject().put("error", "invalid_grant")); return; }
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        // Access tokens are never removed from ACCESS, so one stays usable for as long as this
        // process runs. Under OAuth 2.0, expires_in, reported as 3600 below, is the access token's
        // lifetime.
        ACCESS.put(access, user);
        REFRESH.put(refresh, user);
        send(e, 200, new JSONObject().put("access_token", access).put("refresh_token", refresh).put("user_id", user).put("expires_in", 3600).put("token_type", "bearer"));
    }

    /** /account/getFilteredProducts: the account's owned products, 2 a page, sorted by title. */
    private static void library(HttpExchange e) throws Exception {
        JSONObject account = account(e);
        if (account == null) { send(e, 401, new JSONObject().put("error", "unauthorized")); return; }
        int page = Integer.parseInt(query(e.getRequestURI().getRawQuery()).getOrDefault("page", "1"));
        JSONObject products = read("products.json");
        java.util.List<JSONObject> owned = new java.util.ArrayList<>();
        for (String id : products.keySet()) if (owns(account, id)) {
            JSONObject product = products.getJSONObject(id);
            owned.add(new JSONObject().put("id", Long.parseLong(id)).put("title", product.getString("title")).put("image", product.getString("image")));
        }
        owned.sort(java.util.Comparator.comparing(p -> p.optString("title")));
        JSONArray slice = new JSONArray();
        for (int i = (page - 1) * 2; i < Math.min(owned.size(), page * 2); i++) slice.put(owned.get(i));
        send(e, 200, new JSONObject().put("products", slice).put("page", page).put("totalPages", (owned.size() + 1) / 2).put("totalProducts", owned.size()));
    }

    /** /products/{id}[?expand=...], and /products/{id}/downlink/{file} for an owner. */
    private static void product(HttpExchange e) throws Exception {
        String[] parts = e.getRequestURI().getPath().split("/");
        JSONObject product = parts.length >= 3 ? read("products.json").optJSONObject(parts[2]) : null;
        if (product == null) { send(e, 404, new JSONObject().put("error", "not found")); return; }
        if (parts.length == 5 && parts[3].equals("downlink")) {
            JSONObject account = account(e);
            if (account == null) { send(e, 401, new JSONObject().put("error", "unauthorized")); return; }
            if (!owns(account, parts[2]) || !Files.isRegularFile(files().resolve(parts[4]))) { send(e, 403, new JSONObject().put("error", "not owned")); return; }
            send(e, 200, new JSONObject().put("downlink", "https://cdn.gog.com/files/" + parts[4] + "?path=/" + parts[2] + "/" + parts[4])
                    .put("checksum", "https://cdn.gog.com/checksum/" + parts[4] + ".xml"));
            return;
        }
        JSONObject body = new JSONObject().put("id", Long.parseLong(parts[2])).put("title", product.getString("title")).put("images", product.getJSONObject("images"));
        if (String.valueOf(e.getRequestURI().getRawQuery()).contains("expand=")) {
            body.put("developers", product.optJSONArray("developers")).put("publisher", product.optString("publisher")).put("release_date", product.optString("release_date"))
                    .put("description", new JSONObject().put("lead", product.optString("description")));
            JSONArray installers = product.getJSONArray("installers");
            for (int i = 0; i < installers.length(); i++) {
                JSONArray files = installers.getJSONObject(i).getJSONArray("files");
                for (int j = 0; j < files.length(); j++) {
                    JSONObject file = files.getJSONObject(j);
                    file.put("size", Files.size(files().resolve(file.getString("name"))))
                            .put("downlink", "https://api.gog.com/products/" + parts[2] + "/downlink/" + file.getString("name"));
                }
            }
            body.put("downloads", new JSONObject().put("installers", installers));
        }
        send(e, 200, body);
    }

    private static Path files() {
        return StubServer.data().resolve("cdn.gog.com/files");
    }

    /** /checksum/{file}.xml: the file's real size and MD5. */
    private static void checksum(HttpExchange e) throws Exception {
        String name = e.getRequestURI().getPath().substring("/checksum/".length()).replaceFirst("\\.xml$", "");
        Path file = files().resolve(name).normalize();
        if (!file.startsWith(files()) || !Files.isRegularFile(file)) { text(e, 404, "text/plain", "missing"); return; }
        String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file)));
        text(e, 200, "application/xml", "<file name=\"" + name + "\" available=\"1\" md5=\"" + md5 + "\" chunks=\"1\" timestamp=\"\" total_size=\"" + Files.size(file) + "\"></file>");
    }

    /** /files/{file}: the installer, whole or from a "bytes=n-" Range (206 with Content-Range). */
    private static void file(HttpExchange e) throws Exception {
        Path file = files().resolve(e.getRequestURI().getPath().substring("/files/".length())).normalize();
        if (!file.startsWith(files()) || !Files.isRegularFile(file)) { text(e, 404, "text/plain", "missing"); return; }
        long size = Files.size(file), start = 0;
        String range = e.getRequestHeaders().getFirst("Range");
        // Only an open-ended bytes=n- range is honoured here. A bounded bytes=n-m or a suffix
        // range gets the whole file with 200, while an HTTP server that supports ranges answers a
        // satisfiable one with 206 and just that span.
        if (range != null && range.matches("bytes=\\d+-")) start = Long.parseLong(range.substring(6, range.length() - 1));
        if (start >= size && size > 0) { e.sendResponseHeaders(416, -1); return; }
        e.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (start > 0) e.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (size - 1) + "/" + size);
        e.sendResponseHeaders(start > 0 ? 206 : 200, size - start);
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r"); OutputStream out = e.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[16 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
    }
}
