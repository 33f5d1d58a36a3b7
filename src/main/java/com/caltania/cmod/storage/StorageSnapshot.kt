/*
 * Holds per-target byte entries and an unreadable count; totals are recomputed on every access.
 */
package com.caltania.cmod.storage

data class StorageSnapshot(val entries: List<StorageEntry>, val unreadable: Int = 0) {
    val total: Long get() = entries.sumOf { it.bytes }

    fun bytes(category: StorageCategory): Long =
        entries.filter { it.target.category == category }.sumOf { it.bytes }
}
