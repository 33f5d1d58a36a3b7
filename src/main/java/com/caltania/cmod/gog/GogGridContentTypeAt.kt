/*
 * Turns an item-based content-type function into an index-based one by applying it to
 * items[index].
 */
package com.caltania.cmod.gog

internal class GogGridContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: kotlin.collections.List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
