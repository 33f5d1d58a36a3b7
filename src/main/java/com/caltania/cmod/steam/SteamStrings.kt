/*
 * Turns English status text and sort keys into localized strings through uiStr. Exact messages are
 * looked up in a table, and two patterned messages are parsed so their numbers can be passed as
 * format arguments. Anything unrecognized is shown unchanged.
 */
package com.caltania.cmod.steam

import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

/**
 * Keys must match the produced status text exactly, including the "…" and "—" characters; any
 * mismatch falls through to the raw text.
 */
private val statuses = mapOf(
    "Scan the QR code with the Steam mobile app" to R.string.steam_qr_help,
    "Connected — sign in to Steam" to R.string.steam_ui_connected_login,
    "Connecting…" to R.string.steam_ui_connecting,
    "Disconnected" to R.string.steam_ui_disconnected,
    "Signing in…" to R.string.steam_ui_signing_in,
    "Signed in — loading library…" to R.string.steam_ui_signed_in,
    "Steam library is up to date" to R.string.steam_ui_library_ready,
    "Steam app session paused while the game runs" to R.string.steam_ui_suspended,
    "Steam restoration timed out. Retry connection." to R.string.steam_ui_restore_timeout,
    "Finding a Steam server" to R.string.steam_ui_finding_server,
    "Closing previous Steam connection" to R.string.steam_ui_closing_connection,
    "Connecting to Steam server" to R.string.steam_ui_connecting_server,
    "Authenticating saved Steam account" to R.string.steam_ui_auth_saved,
    "Authenticating Steam account" to R.string.steam_ui_auth_account,
    "Approve this sign-in in your Steam mobile app" to R.string.steam_ui_approve_login,
    "Enter your Steam Guard code" to R.string.steam_ui_guard_enter,
    "Incorrect code. Enter a new Steam Guard code" to R.string.steam_ui_guard_incorrect,
    "Exit the running Steam game before changing this setting" to R.string.steam_ui_exit_setting,
)

fun steamStatusText(value: String): String {
    statuses[value]?.let { return uiStr(it) }
    // For example, "Connecting… • 12s remaining" translates "Connecting…" recursively and passes
    // "12" as a string.
    Regex("(.+) • ([0-9]+)s remaining").matchEntire(value)?.let {
        return uiStr(R.string.steam_ui_remaining, steamStatusText(it.groupValues[1]), it.groupValues[2])
    }
    Regex("Loading Steam library… ([0-9]+)%").matchEntire(value)?.let {
        // The percentage is passed as an Int, e.g. "Loading Steam library… 40%" gives 40.
        return uiStr(R.string.steam_ui_loading_library, it.groupValues[1].toInt())
    }
    return value
}

/**
 * Any key other than "Recent" or "Playtime", including unknown ones, gets the name label.
 */
fun steamSortLabel(key: String): String = uiStr(when (key) {
    "Recent" -> R.string.steam_ui_recent
    "Playtime" -> R.string.steam_ui_sort_playtime
    else -> R.string.steam_ui_name
})
