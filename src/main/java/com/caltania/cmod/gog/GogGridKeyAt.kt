/*
 * Index-based key lookup that applies the item key function to items[index].
 */
package com.caltania.cmod.gog

internal class GogGridKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: kotlin.collections.List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
