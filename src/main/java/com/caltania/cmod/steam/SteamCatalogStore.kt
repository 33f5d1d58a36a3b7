package com.caltania.cmod.steam

import android.content.Context
import com.caltania.cmod.container.Shortcut
import org.json.JSONObject

/** The app info the store page reads: the install record when installed, else PICS when signed in. */
fun SteamCatalog.pics(id: Int, installed: Boolean, context: Context, state: SteamUiSnapshot): JSONObject = when {
    installed -> SteamGames.info(context, id)
    state.signedIn -> runCatching { SteamSession.info(id) }.getOrDefault(JSONObject())
    else -> JSONObject()
}

/** The store page's data; any failure gives an empty object. */
fun SteamCatalog.store(id: Int): JSONObject = runCatching { SteamStoreMetadata.fetch(id) }.getOrDefault(JSONObject())

fun SteamCatalog.installedSize(context: Context, id: Int): Long? =
    runCatching { SteamGames.directory(context, id).walkTopDown().filter { it.isFile }.sumOf { it.length() } }.getOrNull()

fun SteamCatalog.shortcut(context: Context, id: Int): Shortcut? = SteamGames.shortcut(context, id)
