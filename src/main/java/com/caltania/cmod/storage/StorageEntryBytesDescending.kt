/*
 * Sorts storage entries largest bytes first by passing the arguments to compareValues in reverse
 * order.
 */
package com.caltania.cmod.storage

import java.util.Comparator
import kotlin.comparisons.compareValues

class StorageEntryBytesDescending<T>() : Comparator<StorageEntry> {
  override fun compare(first: StorageEntry, second: StorageEntry): Int = compareValues(second.bytes, first.bytes)
}
