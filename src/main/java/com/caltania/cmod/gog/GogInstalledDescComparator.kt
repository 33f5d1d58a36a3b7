/*
 * Puts installed games first by comparing b's installed flag against a's. With a installed and b
 * not, compareValues(false, true) is negative, so a sorts ahead of b.
 */
package com.caltania.cmod.gog

import androidx.compose.runtime.State
import kotlin.comparisons.compareValues

/** Installed games first. */
internal class GogInstalledDescComparator(
    private val stateDelegate: State<GogState>
) : Comparator<GogGame> {
    override fun compare(a: GogGame, b: GogGame): Int = run {
        val comparable = stateDelegate.value.installed.containsKey(b.id)
        val thiz = comparable
        val other = stateDelegate.value.installed.containsKey(a.id)
        compareValues(thiz, other)
    }
}
