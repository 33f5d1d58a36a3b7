/*
 * Orders installed components before the rest: if a is installed and b is not,
 * compareValues(false, true) is negative, so a comes first.
 */
package com.caltania.cmod.components

import androidx.compose.runtime.MutableState
import kotlin.comparisons.compareValues

internal class InstalledFirstComparator(
    private val installed: MutableState<Set<String>>,
) : Comparator<Component> {
    override fun compare(a: Component, b: Component): Int = compareValues(
        !installed.value.contains(a.name),
        !installed.value.contains(b.name),
    )
}
