/*
 * Throttles to limit bytes per second by blocking until elapsed time reaches done/limit seconds; a
 * limit of zero or less disables it.
 */
package com.caltania.cmod.stores

import java.util.concurrent.locks.LockSupport

class TransferPacer(private val limit: Long) {
  private val started = System.nanoTime()

  fun pace(done: Long, check: () -> Unit) {
    if (limit <= 0) return
    val target = (done.toDouble() * 1_000_000_000.0 / limit).toLong()
    while (true) {
      check()
      val wait = target - (System.nanoTime() - started)
      if (wait <= 0) return
      // Caps each park at 50 ms so check runs again soon.
      LockSupport.parkNanos(minOf(wait, 50_000_000L))
    }
  }
}
