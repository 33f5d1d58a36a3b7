/*
 * Reports a null content type for every item, after indexing the list so that an out-of-range
 * index throws.
 */
package com.caltania.cmod.ui.container

class AdvancedEnvironmentPageContentType(
    private val items: List<AdvancedEnvEntry?>,
) : Function1<Int, Any?> {
    override fun invoke(
        index: Int,
    ): Any? {
        items[index]
        return null
    }
}
