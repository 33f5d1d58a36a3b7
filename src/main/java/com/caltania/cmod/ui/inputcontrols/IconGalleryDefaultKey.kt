package com.caltania.cmod.ui.inputcontrols

/** Default per-item lambda of `items`: returns null for every item. */
object IconGalleryDefaultKey : (Any) -> Any? {
    /**
     * Ignores the item, so every item gets a null key.
     */
    override fun invoke(item: Any) = null
}
