package com.caltania.cmod.steam

/**
 * Limits reconnects to three attempts. began opens a 30-second window for each attempt, observe
 * takes connection states, and shouldRetry or exhausted tell the caller what to do once the window
 * ends.
 */
class SteamSessionRecovery {
    private var attempts = 0
    private var deadline = Long.MAX_VALUE
    private var stableSince: Long? = null
    private var wasLoggedOn = false

    val attemptNumber get() = attempts

    fun reset() {
        attempts = 0
        deadline = Long.MAX_VALUE
        stableSince = null
        wasLoggedOn = false
    }

    fun began(now: Long) {
        attempts++
        deadline = now + 30_000L
        stableSince = null
        wasLoggedOn = false
    }

    fun observe(state: Int, now: Long) {
        // State 3 counts as logged on; staying there long enough clears the retry count
        if (state == 3) {
            val since = stableSince ?: now.also { stableSince = it }
            // For example, a session first seen logged on at 10_000 has its count cleared from
            // 70_000 on.
            if (now - since >= 60_000L) attempts = 0
            wasLoggedOn = true
        } else {
            stableSince = null
            if (wasLoggedOn) {
                // Losing a logged-on state gives a 2-second grace period before a retry is
                // allowed.
                deadline = now + 2_000L
                wasLoggedOn = false
            }
        }
    }

    fun shouldRetry(now: Long) = !wasLoggedOn && attempts < 3 && now >= deadline

    fun exhausted(now: Long) = !wasLoggedOn && attempts >= 3 && now >= deadline
}
