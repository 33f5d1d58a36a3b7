/*
 * Pairs a storage target with the number of bytes counted for it.
 */
package com.caltania.cmod.storage

data class StorageEntry(val target: StorageTarget, val bytes: Long)
