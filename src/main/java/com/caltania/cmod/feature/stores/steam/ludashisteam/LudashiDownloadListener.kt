package com.caltania.cmod.feature.stores.steam.ludashisteam

interface LudashiDownloadListener {
    /**
     * Fired while a depot is downloading. [depotDone] /
     * [depotTotal] is the per-depot ratio.
     * [depotsDone] / [depotsTotal] is the across-depot count for the whole
     * app. [verifying] is true while cached data is being verified.
     */
    fun onProgress(
        depotId: Int,
        depotDone: Long,
        depotTotal: Long,
        depotsDone: Int,
        depotsTotal: Int,
        verifying: Boolean,
    )

    /**
     * Called when the download finishes. Check success, not error, because error is declared
     * non-null.
     */
    fun onComplete(success: Boolean, error: String, bytesWritten: Long, depotsCompleted: Int, depotsSkipped: Int)
}
