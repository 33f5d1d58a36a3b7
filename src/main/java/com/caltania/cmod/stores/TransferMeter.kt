/*
 * Turns cumulative byte counts into a smoothed bytes-per-second speed, resampling once 250 ms of
 * the injected clock have passed.
 */
package com.caltania.cmod.stores

import android.os.SystemClock

class TransferMeter(private val clock: () -> Long = { SystemClock.elapsedRealtime() }) {
  private var at = clock()
  private var bytes = 0L
  var speed = 0L
    private set

  fun update(done: Long): Long {
    val now = clock()
    val elapsed = now - at
    when {
      // A smaller total means the transfer restarted.
      done < bytes -> {
        at = now
        bytes = done
        speed = 0L
      }
      elapsed >= 250L -> {
        speed = (done - bytes).times(1000L).div(elapsed).let {
          // Weights the old speed two to one: 900 then a 1200 sample gives 1000.
          if (speed == 0L) it else (speed * 2 + it) / 3
        }
        at = now
        bytes = done
      }
    }
    return speed
  }
}
