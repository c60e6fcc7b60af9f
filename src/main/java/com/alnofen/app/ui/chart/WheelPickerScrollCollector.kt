/*
 * Each emitted value, whether true or false, makes it pick the clamped centre index when that
 * differs from the current selection.
 */
package com.alnofen.app.ui.chart

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class WheelPickerScrollCollector<T>(
    private val items: List<T>,
    private val centre: State<Int>,
    private val sel: State<Int>,
    private val pick: State<(Int) -> Unit>,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        // With 5 items, a centre of 7 becomes 4; with no items the range is 0..0.
        val cur = centre.value.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        if (items.isNotEmpty() && cur != sel.value) pick.value(cur)
    }
}
