package com.caltania.cmod.ui.library

/**
 * Per-game usage stats.
 *
 * @param playtimeMillis accumulated play time; 0 when nothing has been tracked.
 * @param playCount number of recorded play sessions.
 * @param lastPlayedMillis time of the last play in epoch-millis; 0 = never.
 * @param sizeText an already-formatted disk size; null when unknown.
 */
data class GameStats(
    val playtimeMillis: Long = 0L,
    val playCount: Int = 0,
    val lastPlayedMillis: Long = 0L,
    val sizeText: String? = null,
) {
    /** True when at least one stat is worth showing. */
    val hasAny: Boolean get() = playtimeMillis > 0 || playCount > 0 || lastPlayedMillis > 0 || sizeText != null
}
