/*
 * Key function that ignores its item and always returns null.
 */
package com.caltania.cmod.steam

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
