/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.caltania.cmod.steam

internal class GroupKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
