/*
 * Computes a key from an index and the item at that index; an out-of-range index throws.
 */
package com.alnofen.app.ui.chart

internal class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
