/*
 * Grid content-type function that gives every item a null content type.
 */
package com.caltania.cmod.stores

private object ItchCatalogGridContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
