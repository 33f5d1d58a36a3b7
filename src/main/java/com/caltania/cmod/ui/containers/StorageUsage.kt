package com.caltania.cmod.ui.containers

/** On-disk sizes for a container in bytes. */
data class StorageUsage(
    val driveC: Long,
    val cache: Long,
    val total: Long,
)
