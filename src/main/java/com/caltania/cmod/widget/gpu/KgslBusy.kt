package com.caltania.cmod.widget.gpu

import android.util.Log
import kotlin.jvm.JvmStatic

/**
 * Raw busy counters from the kgsl GPU memstore, read through the gpuusage native library.
 *
 * All native access through a [Reader] is synchronized on the reader.
 */
object KgslBusy {
    private const val TAG = "HudGpu"

    /** The reader samples ringbuffer stamps. */
    const val MODE_RINGBUFFER = 1

    /** The reader samples per-context stamps (hardware-scheduled kernel). */
    const val MODE_CONTEXTS = 2

    /**
     * Loaded once, on first use. A failure is logged and remembered, so later opens fail straight
     * away without trying the load again.
     */
    private val loaded: Boolean by lazy {
        runCatching { System.loadLibrary("gpuusage") }
            .onFailure { Log.w(TAG, "hud: gpuusage library: $it") }
            .isSuccess
    }

    /**
     * What the reader is doing, or why it cannot exist.
     */
    @Volatile
    var status: String = "not tried"

    /** Open a reader against the kgsl device, or null when the device has no usable memstore. */
    fun open(): Reader? {
        if (!loaded) {
            status = "gpuusage library did not load"
            return null
        }
        // nativeOpen writes its error code into slot 0. If the call throws, the slot stays 0,
        // which describe reports as "no error code".
        val error = IntArray(1)
        // A throwing native call is treated the same as a zero handle.
        val handle = runCatching { nativeOpen(error) }.getOrDefault(0L)
        if (handle == 0L) {
            val hint = KgslErrors.describe(error[0])
            status = "open failed: $hint"
            Log.i(TAG, "hud: no GPU load from the kgsl memstore (open error ${error[0]})")
            return null
        }
        val reader = Reader(handle)
        status =
            if (reader.mode == MODE_CONTEXTS) "per-context stamps (hardware-scheduled kernel)"
            else "ringbuffer stamps"
        Log.i(TAG, "hud: kgsl memstore reader uses $status")
        return reader
    }

    /**
     * A zero handle means closed, and every native call is skipped then.
     */
    class Reader(
        private var handle: Long,
    ) : AutoCloseable {
        /**
         * Read once at construction. It is 0 when the handle is zero or nativeMode throws, and
         * open() then reports ringbuffer stamps.
         */
        val mode: Int =
            if (handle != 0L) runCatching { nativeMode(handle) }.getOrDefault(0) else 0

        @Synchronized
        fun run(on: Boolean) {
            val h = handle
            if (h != 0L) nativeRun(h, on)
        }

        @Synchronized
        fun counts(): LongArray? {
            val h = handle
            if (h == 0L) return null
            // nativeRead fills three counters into a fresh array per call. The result is null when
            // it reports failure.
            val out = LongArray(3)
            return if (nativeRead(h, out)) out else null
        }

        @Synchronized
        override fun close() {
            if (handle != 0L) nativeClose(handle)
            // Zeroing makes a second close a no-op and turns later run and counts calls into
            // no-ops.
            handle = 0L
        }
    }

    @JvmStatic
    private external fun nativeOpen(error: IntArray): Long

    @JvmStatic
    private external fun nativeMode(handle: Long): Int

    @JvmStatic
    private external fun nativeClose(handle: Long)

    @JvmStatic
    private external fun nativeRun(
        handle: Long,
        on: Boolean,
    )

    @JvmStatic
    private external fun nativeRead(
        handle: Long,
        out: LongArray,
    ): Boolean
}
