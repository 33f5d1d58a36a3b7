package com.caltania.cmod.steam

import android.content.Context

/** Branch and language chosen per app for the next install. */
object SteamInstallOptions {
    private fun prefs(context: Context) = context.getSharedPreferences("steam-settings", Context.MODE_PRIVATE)

    fun branch(context: Context, id: Int): String = prefs(context).getString("branch-$id", null) ?: "public"
    fun language(context: Context, id: Int): String = prefs(context).getString("language-$id", null) ?: "english"
    fun setBranch(context: Context, id: Int, value: String) = prefs(context).edit().putString("branch-$id", value).apply()
    fun setLanguage(context: Context, id: Int, value: String) = prefs(context).edit().putString("language-$id", value).apply()
}
