/*
 * Sorts installed games ahead of the rest, reading the current snapshot on every comparison.
 */
package com.caltania.cmod.stores

import androidx.compose.runtime.State
import kotlin.comparisons.compareValues

internal class InstalledFirstComparator(private val state: State<StoreSnapshot>) : Comparator<StoreGame> {
    /**
     * The arguments are swapped, so when only a is installed compareValues(false, true) is
     * negative and a sorts first.
     */
    override fun compare(a: StoreGame, b: StoreGame): Int =
        compareValues(
            state.value.installed.containsKey(b.key),
            state.value.installed.containsKey(a.key),
        )
}
