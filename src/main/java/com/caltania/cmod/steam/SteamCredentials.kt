package com.caltania.cmod.steam

import android.content.Context
import java.io.File
import org.json.JSONObject

/** The saved Steam login: account name, refresh token and Steam id, in the app's private files. */
object SteamCredentials {
    private fun file(context: Context) = File(context.filesDir, "steam-credentials.json")

    /** Null when nothing is saved or the saved file is not a complete login. */
    fun load(context: Context): JSONObject? = runCatching {
        JSONObject(file(context).readText()).takeIf {
            it.getLong("id") > 0 && it.getString("token").isNotBlank() && it.getString("account").isNotBlank()
        }
    }.getOrNull()

    fun save(context: Context, account: String, token: String, steamId: Long) {
        val temporary = File(context.filesDir, "steam-credentials.tmp")
        temporary.writeText(JSONObject().put("account", account).put("token", token).put("id", steamId).toString())
        check(temporary.renameTo(file(context))) { "Could not save Steam login" }
    }

    fun clear(context: Context) {
        file(context).delete()
    }
}
