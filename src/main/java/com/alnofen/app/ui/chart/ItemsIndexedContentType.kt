package com.alnofen.app.ui.chart

/**
 * Same index rule as the key: an out-of-range index throws.
 */
internal class ItemsIndexedContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup only checks the index; every item has no content type.
        items[index]
        return null
    }
}
