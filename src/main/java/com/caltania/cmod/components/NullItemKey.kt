/*
 * A key function that returns null for every item, whatever it is given.
 */
package com.caltania.cmod.components

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
