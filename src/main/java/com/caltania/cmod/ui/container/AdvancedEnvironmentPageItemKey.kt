/*
 * Builds a lazy list key by passing each index and the item at that index to the supplied key
 * function.
 */
package com.caltania.cmod.ui.container

class AdvancedEnvironmentPageItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<AdvancedEnvEntry?>,
) : Function1<Int, Any> {
    override fun invoke(
        index: Int,
    ): Any {
        return (key(index, items[index]))
    }
}
