/*
 * Wraps another comparator and breaks ties by lowercased title only when that comparator returns
 * zero, so "abc" and "ABC" still compare equal.
 */
package com.caltania.cmod.gog

import kotlin.comparisons.compareValues

/** Deterministic tiebreak by title. */
internal class GogTitleTieComparator(
    private val thenBy: Comparator<GogGame>
) : Comparator<GogGame> {
    override fun compare(a: GogGame, b: GogGame): Int {
        val cmp = thenBy.compare(a, b)
        return if (cmp != 0) cmp else compareValues(a.title.lowercase(), b.title.lowercase())
    }
}
