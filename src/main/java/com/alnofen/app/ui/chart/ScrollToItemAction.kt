/*
 * Each call launches a coroutine in the given scope that animates the list to the fixed index, and
 * returns without waiting for the scroll.
 */
package com.alnofen.app.ui.chart

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollToItemAction(
    private val scope: CoroutineScope,
    private val list: LazyListState,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        scope.launch { list.animateScrollToItem(index) }
    }
}
