// Stands in for Steam's store API (store.steampowered.com/api/appdetails): the store page data of
// the app named by ?appids=, from stubs/data/steam-store/apps.json (app id -> the "data" object Steam
// sends). An app it does not list answers {"<id>": {"success": false}}, as Steam does for unknown ids.
// The artwork hosts (shared.steamstatic.com, cdn.akamai.steamstatic.com) are plain files of the data
// folder.
package com.caltania.cmod.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

final class SteamStub {
    private SteamStub() {}

    static void install() {
        StubServer.ROUTES.put("store.steampowered.com/api/appdetails", e -> {
            try {
                appDetails(e);
            } catch (java.io.IOException x) {
                throw x;
            } catch (Exception x) {
                throw new java.io.IOException(x);
            }
        });
    }

    private static void appDetails(HttpExchange e) throws Exception {
        String id = "";
        String query = e.getRequestURI().getRawQuery();
        if (query != null) for (String pair : query.split("&")) {
            if (pair.startsWith("appids=")) id = pair.substring(7);
        }
        JSONObject apps = new JSONObject(Files.readString(StubServer.data().resolve("steam-store/apps.json")));
        JSONObject data = apps.optJSONObject(id);
        JSONObject entry = new JSONObject().put("success", data != null);
        if (data != null) entry.put("data", data);
        byte[] body = new JSONObject().put(id, entry).toString().getBytes(StandardCharsets.UTF_8);
        e.getResponseHeaders().set("Content-Type", "application/json");
        e.sendResponseHeaders(200, body.length);
        try (OutputStream out = e.getResponseBody()) { out.write(body); }
    }
}
