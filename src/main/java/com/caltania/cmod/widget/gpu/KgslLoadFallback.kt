package com.caltania.cmod.widget.gpu

import android.os.SystemClock
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

/**
 * The kgsl memstore busy source: a [KgslBusy.Reader] held only while load readings are asked for.
 * A failed open, or a reader whose timestamps never move, is retried after [RETRY_MS].
 */
object KgslLoadFallback {
    // Without an ask for this long, the watchdog closes the reader.
    private const val IDLE_CLOSE_MS = 5_000L
    private const val RETRY_MS = 30_000L

    /**
     * Checked once. Without this device node, every ask returns null and no reader is ever opened.
     */
    private val eligible: Boolean by lazy { File("/dev/kgsl-3d0").exists() }

    private var reader: KgslBusy.Reader? = null
    private var load: MemstoreLoad? = null

    /** 0-100 from the memstore since the last ask, or null when there are no readings yet. */
    @JvmStatic
    @Synchronized
    fun busyPercent(): Int? {
        if (!eligible) return null
        val now = SystemClock.elapsedRealtime()
        // Every ask counts as activity for the watchdog, even one that returns null.
        lastAsk = now
        if (reader == null) {
            // After a failed open or stalled timestamps, asks return null until retryAt passes.
            if (now < retryAt) return null
            KgslBusy.open().also { reader = it } ?: run {
                retryAt = now + RETRY_MS
                return null
            }
            // Each new reader gets a new MemstoreLoad, and stop() drops both together.
            load = MemstoreLoad(1000L)
        }
        // The watchdog is (re)armed here; only asks keep the reader open.
        if (idleCheck == null) {
            // stop() shuts the worker down, so the next ask after it builds a new daemon thread.
            idleCheck = (worker
                ?: Executors
                    .newSingleThreadScheduledExecutor { r -> Thread(r, "hud-gpu-idle").apply { isDaemon = true } }
                    .also { worker = it }
            ).scheduleWithFixedDelay({ closeWhenIdle() }, 1, 1, TimeUnit.SECONDS)
        }
        val r = reader ?: return null
        val l = load ?: return null
        r.run(true)
        val pct = l.percent(now, r.counts())
        if (l.failed()) {
            // Timestamps that never moved: close the reader and try again later.
            KgslBusy.status = "timestamps did not move; retry in 30 seconds"
            stop()
            // Set after stop(), because stop() leaves retryAt untouched.
            retryAt = now + RETRY_MS
            return null
        }
        return pct
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        reader?.close()
        reader = null
        load = null
        idleCheck?.cancel(false)
        idleCheck = null
        worker?.shutdown()
        worker = null
    }

    private var lastAsk = 0L
    private var retryAt = 0L
    private var idleCheck: ScheduledFuture<*>? = null
    private var worker: ScheduledExecutorService? = null

    @Synchronized
    private fun closeWhenIdle() {
        // Runs on the worker thread once a second. It shares the object lock with busyPercent, so
        // it cannot close the reader in the middle of a read.
        if (SystemClock.elapsedRealtime() - lastAsk >= IDLE_CLOSE_MS) stop()
    }
}
