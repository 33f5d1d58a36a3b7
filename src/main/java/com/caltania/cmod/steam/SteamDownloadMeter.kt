package com.caltania.cmod.steam

/** Sums per-depot progress into one reading with a rate and an estimated time left. */
class SteamDownloadMeter(private val depots: List<Int>, private val sizes: Map<Int, Long>) {
    internal data class Reading(val done: Long, val total: Long, val bytesPerSecond: Long, val etaSeconds: Long?, val verifying: Boolean)

    private val done = mutableMapOf<Int, Long>()
    private val totals = mutableMapOf<Int, Long>()
    private var verifying = false
    private var startedAt = 0L
    private var startedDone = 0L

    @Synchronized
    fun update(depotId: Int, depotDone: Long, depotTotal: Long, completed: Int, verifying: Boolean, now: Long) {
        // Depots before the current one count as finished.
        depots.take(completed).forEach { done[it] = totals[it] ?: sizes[it] ?: 0L }
        done[depotId] = depotDone
        if (depotTotal > 0) totals[depotId] = depotTotal
        this.verifying = verifying
        if (startedAt == 0L) {
            startedAt = now
            startedDone = done.values.sum()
        }
    }

    @Synchronized
    internal fun read(now: Long): Reading? {
        if (startedAt == 0L) return null
        val current = done.values.sum()
        val total = depots.sumOf { totals[it] ?: sizes[it] ?: 0L }
        val elapsed = now - startedAt
        val rate = if (elapsed > 0) (current - startedDone) * 1000 / elapsed else 0L
        val eta = if (rate > 0 && total >= current) (total - current) / rate else null
        return Reading(current, total, rate, eta, verifying)
    }
}
