/*
 * A content-type function that returns null for any item.
 */
package com.caltania.cmod.ui.shortcut

class NullContentType : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
