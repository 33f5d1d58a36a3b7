// Stands in for Steam's store API (store.steampowered.com/api/appdetails): the store page data of
// the app named by ?appids=, from stubs/data/steam-store/apps.json (app id -> the "data" object Steam
// sends). An app it does not list answers {"<id>": {"success": false}}, as Steam does for unknown ids.
// The artwork hosts (shared.steamstatic.com, cdn.akamai.steamstatic.com) are plain files of the data
// folder.
package com.caltania.cmod.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.file.Files;

import org.json.JSONObject;

final class SteamStub {
    private SteamStub() {}

    static void install() {
        StubServer.ROUTES.put("store.steampowered.com/api/appdetails", StubServer.wrap(SteamStub::appDetails));
    }

    private static void appDetails(HttpExchange e) throws Exception {
        String id = StubServer.query(e.getRequestURI().getRawQuery()).getOrDefault("appids", "");
        JSONObject apps = new JSONObject(Files.readString(StubServer.data().resolve("steam-store/apps.json")));
        JSONObject data = apps.optJSONObject(id);
        JSONObject entry = new JSONObject().put("success", data != null);
        if (data != null) entry.put("data", data);
        StubServer.send(e, 200, new JSONObject().put(id, entry));
    }
}
