package com.caltania.cmod.ui.inputcontrols

/** Maps an item index to the content type of the item at that index. */
class IconGalleryContentType(
    private val contentType: (IconOption) -> Any?,
    private val items: List<IconOption>,
) : (Int) -> Any? {
    /**
     * index must lie within items; the contentType lambda receives the option itself.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
