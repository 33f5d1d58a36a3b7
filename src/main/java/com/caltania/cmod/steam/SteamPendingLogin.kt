/*
 * Holds account credentials until Steam confirms an id, then validates them and hands them to
 * persist.
 */
package com.caltania.cmod.steam

class SteamPendingLogin(
    val account: String,
    private val token: String,
    private val expectedId: Long,
) {
    fun confirm(steamId: Long, persist: (String, String, Long) -> Unit) {
        // An expectedId of zero accepts any positive id; a failed check throws
        // IllegalStateException before persist runs.
        check(steamId > 0 && (expectedId == 0L || expectedId == steamId)) { "Steam confirmed an unexpected account" }
        check(account.isNotBlank() && token.isNotBlank()) { "Steam returned incomplete account details" }
        persist(account, token, steamId)
    }
}
