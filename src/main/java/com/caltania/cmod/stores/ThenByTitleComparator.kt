/*
 * Orders by the given comparator first and breaks ties by lowercase title. Both elements must be
 * StoreGame, or the cast throws.
 */
package com.caltania.cmod.stores

class ThenByTitleComparator<T>(
        private val thenBy: java.util.Comparator<T>
) : java.util.Comparator<T> {
  override fun compare(a: T, b: T): Int {
    val primary = thenBy.compare(a, b)
    if (primary != 0) return primary
    return (a as StoreGame).title.lowercase().compareTo((b as StoreGame).title.lowercase())
  }
}
