/*
 * Uses thenBy's result unless it is zero; a tie falls back to ordering by name.
 */
package com.caltania.cmod.components

import kotlin.comparisons.compareValues

internal class ThenByName(
    private val thenBy: Comparator<Component>,
) : Comparator<Component> {
    override fun compare(a: Component, b: Component): Int = thenBy.compare(a, b).takeIf { it != 0 } ?: compareValues(a.name, b.name)
}
