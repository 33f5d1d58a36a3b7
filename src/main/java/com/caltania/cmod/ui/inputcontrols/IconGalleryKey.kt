package com.caltania.cmod.ui.inputcontrols

/** Maps an item index to the key of the item at that index. */
class IconGalleryKey(
    private val key: (IconOption) -> Any?,
    private val items: List<IconOption>,
) : (Int) -> Any? {
    /**
     * index must lie within items; the key lambda receives the option itself.
     */
    override fun invoke(index: Int) = key(items[index])
}
