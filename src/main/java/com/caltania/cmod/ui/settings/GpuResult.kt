/*
 * Stores a driver's median and p95 value lists with sample count and timestamp.
 */
package com.caltania.cmod.ui.settings

data class GpuResult(
    val driver: String,
    val median: List<Double>,
    val p95: List<Double>,
    val samples: Int,
    val timestamp: Long,
)
