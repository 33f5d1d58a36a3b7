package com.caltania.cmod.steam

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class SteamConnectionGate {
    private val signal = CountDownLatch(1)

    @Volatile
    private var state = 1

    fun observe(value: Int) {
        // Written before the latch opens, so released waiters read the value that opened it.
        state = value
        // Release waiters on a terminal failure (0) or once the connection is established (2 and above)
        if (value == 0 || value >= 2) {
            signal.countDown()
        }
    }

    /**
     * False on timeout or on failure.
     */
    @Throws(InterruptedException::class)
    fun awaitConnected(timeoutMs: Long): Boolean =
        signal.await(timeoutMs, TimeUnit.MILLISECONDS) && state >= 2
}
