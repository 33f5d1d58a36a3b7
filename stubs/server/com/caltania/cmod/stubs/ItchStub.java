// Stands in for itch.io's servers: api.itch.io (the profile of an API key, its owned keys, game
// search, a game's uploads and their download URLs) and itch.io (the game RSS feeds the catalog
// reads, and the upload files). It answers from stubs/data/itch-data: games.json is the catalog,
// accounts.json maps each API key it knows to a user and the ids of the games that user owns.
// Uploads of a paid game are refused to keys that don't own it.
package com.caltania.cmod.stubs;

import static com.caltania.cmod.stubs.StubServer.query;
import static com.caltania.cmod.stubs.StubServer.send;
import static com.caltania.cmod.stubs.StubServer.text;

import com.sun.net.httpserver.HttpExchange;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class ItchStub {
    private ItchStub() {}

    static void install() {
        StubServer.ROUTES.put("api.itch.io/profile/owned-keys", StubServer.wrap(ItchStub::ownedKeys));
        StubServer.ROUTES.put("api.itch.io/profile", StubServer.wrap(ItchStub::profile));
        StubServer.ROUTES.put("api.itch.io/search/games", StubServer.wrap(ItchStub::search));
        StubServer.ROUTES.put("api.itch.io/games/", StubServer.wrap(ItchStub::uploads));
        StubServer.ROUTES.put("api.itch.io/uploads/", StubServer.wrap(ItchStub::download));
        StubServer.ROUTES.put("itch.io/games/", StubServer.wrap(ItchStub::feed));
    }

    private static JSONObject read(String name) throws Exception {
        return new JSONObject(Files.readString(StubServer.data().resolve("itch-data/" + name)));
    }

    private static List<JSONObject> games() throws Exception {
        JSONArray rows = read("games.json").getJSONArray("games");
        List<JSONObject> games = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) games.add(rows.getJSONObject(i));
        return games;
    }

    /** The account of the request's Bearer key, or null when the key is unknown. */
    private static JSONObject account(HttpExchange e) throws Exception {
        String header = String.valueOf(e.getRequestHeaders().getFirst("Authorization"));
        String key = header.startsWith("Bearer ") ? header.substring(7) : "";
        return read("accounts.json").optJSONObject(key);
    }

    private static String param(HttpExchange e, String name, String fallback) {
        return query(e.getRequestURI().getRawQuery()).getOrDefault(name, fallback);
    }

    /** The game as the API lists it: everything but its uploads. */
    private static JSONObject listed(JSONObject game) throws Exception {
        JSONObject copy = new JSONObject(game.toString());
        copy.remove("uploads");
        return copy;
    }

    private static boolean owns(JSONObject account, JSONObject game) throws Exception {
        JSONArray owned = account == null ? new JSONArray() : account.getJSONArray("owned");
        for (int i = 0; i < owned.length(); i++) if (owned.getLong(i) == game.getLong("id")) return true;
        return false;
    }

    private static void profile(HttpExchange e) throws Exception {
        JSONObject account = account(e);
        if (account == null) send(e, 403, new JSONObject().put("errors", new JSONArray().put("invalid key")));
        else send(e, 200, new JSONObject().put("user", account.getJSONObject("user")));
    }

    /** One page of the key's owned games, each as a download key row. */
    private static void ownedKeys(HttpExchange e) throws Exception {
        JSONObject account = account(e);
        if (account == null) { send(e, 403, new JSONObject().put("errors", new JSONArray().put("invalid key"))); return; }
        int page = Integer.parseInt(param(e, "page", "1")), perPage = Integer.parseInt(param(e, "per_page", "50"));
        JSONArray rows = new JSONArray();
        for (JSONObject game : games()) {
            // A download key row's id is 70000 plus the game id (game 12 gives 70012), so each
            // owned game gets exactly one key row, whereas itch.io gives every download key its
            // own id.
            if (owns(account, game)) rows.put(new JSONObject().put("id", 70000 + game.getLong("id")).put("game_id", game.getLong("id")).put("game", listed(game)));
        }
        JSONArray slice = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(rows.length(), page * perPage); i++) slice.put(rows.get(i));
        send(e, 200, new JSONObject().put("owned_keys", slice).put("page", page).put("per_page", perPage).put("total", rows.length()));
    }

    /** Catalog games whose title holds the query, 20 a page; any known key may search. */
    private static void search(HttpExchange e) throws Exception {
        if (account(e) == null) { send(e, 403, new JSONObject().put("errors", new JSONArray().put("invalid key"))); return; }
        String query = param(e, "query", "").toLowerCase();
        int page = Integer.parseInt(param(e, "page", "1"));
        JSONArray hits = new JSONArray();
        // Search here is a case-insensitive substring match on the title, kept in games.json
        // order, whereas itch.io ranks its search results by relevance.
        for (JSONObject game : games()) if (game.getString("title").toLowerCase().contains(query)) hits.put(listed(game));
        JSONArray slice = new JSONArray();
        for (int i = (page - 1) * 20; i < Math.min(hits.length(), page * 20); i++) slice.put(hits.get(i));
        send(e, 200, new JSONObject().put("games", slice).put("page", page).put("per_page", 20));
    }

    /** /games/{id}/uploads: a free game's uploads, or a paid one's for a key that owns it. */
    private static void uploads(HttpExchange e) throws Exception {
        String[] parts = e.getRequestURI().getPath().split("/");
        for (JSONObject game : games()) {
            if (parts.length == 4 && parts[2].equals(game.get("id").toString()) && parts[3].equals("uploads")) {
                if (game.optLong("min_price") > 0 && !owns(account(e), game)) break;
                JSONArray uploads = game.getJSONArray("uploads");
                for (int i = 0; i < uploads.length(); i++) {
                    JSONObject upload = uploads.getJSONObject(i);
                    upload.put("size", Files.size(StubServer.data().resolve("itch.io/files/" + upload.getString("filename"))));
                }
                send(e, 200, new JSONObject().put("uploads", uploads));
                return;
            }
        }
        send(e, 403, new JSONObject().put("errors", new JSONArray().put("invalid game")));
    }

    /** /uploads/{id}/download: a redirect to the file, under the same rule as the uploads list. */
    private static void download(HttpExchange e) throws Exception {
        String[] parts = e.getRequestURI().getPath().split("/");
        for (JSONObject game : games()) {
            JSONArray uploads = game.getJSONArray("uploads");
            for (int i = 0; i < uploads.length(); i++) {
                JSONObject upload = uploads.getJSONObject(i);
                if (parts.length == 4 && parts[2].equals(upload.get("id").toString()) && parts[3].equals("download")
                        && (game.optLong("min_price") == 0 || owns(account(e), game))) {
                    e.getResponseHeaders().set("Location", "https://itch.io/files/" + upload.getString("filename"));
                    e.sendResponseHeaders(302, -1);
                    return;
                }
            }
        }
        send(e, 403, new JSONObject().put("errors", new JSONArray().put("invalid upload")));
    }

    /** games/[sort/][price/]platform-windows[/tag-x].xml[?page=n]: an RSS feed, 30 items a page. */
    private static void feed(HttpExchange e) throws Exception {
        String path = e.getRequestURI().getPath().replaceFirst("^/games/", "").replaceFirst("\\.xml$", "");
        List<JSONObject> games = new ArrayList<>();
        for (JSONObject game : games()) {
            boolean keep = true;
            for (String part : path.split("/")) {
                if (part.equals("price-free")) keep &= game.optLong("min_price") == 0;
                else if (part.equals("on-sale")) keep &= game.has("sale");
                else if (part.equals("store")) keep &= game.optLong("min_price") > 0;
                else if (part.startsWith("tag-")) keep &= game.getJSONArray("tags").toString().contains("\"" + part.substring(4) + "\"");
            }
            if (keep) games.add(game);
        }
        if (path.startsWith("newest") || path.startsWith("new-and-popular")) games.sort(Comparator.comparing((JSONObject g) -> g.optString("created_at")).reversed());
        else if (path.startsWith("top-rated") || path.startsWith("top-sellers") || !path.startsWith("platform")) games.sort(Comparator.comparing((JSONObject g) -> -g.optDouble("rating", 0)));
        int page = Integer.parseInt(param(e, "page", "1"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>itch.io</title>");
        for (int i = (page - 1) * 30; i < Math.min(games.size(), page * 30); i++) {
            JSONObject game = games.get(i);
            String price = game.optLong("min_price") == 0 ? "$0.00" : String.format("$%d.%02d", game.getLong("min_price") / 100, game.getLong("min_price") % 100);
            xml.append("<item><title>").append(escape(game.getString("title"))).append("</title><plainTitle>").append(escape(game.getString("title")))
                    .append("</plainTitle><link>").append(escape(game.getString("url"))).append("</link><imageurl>").append(escape(game.optString("cover_url")))
                    .append("</imageurl><price>").append(price).append("</price><description>").append(escape(game.optString("short_text")))
                    .append("</description><createDate>").append(game.getString("created_at")).append("</createDate></item>");
        }
        text(e, 200, "application/rss+xml", xml.append("</channel></rss>").toString());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
