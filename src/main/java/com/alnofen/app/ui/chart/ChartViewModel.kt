/*
 * The view model keeps the chart screen's state in one StateFlow, rebuilt on each bridge update by
 * onBridge and edited by UI calls such as pickTf, inc and dec. A second flow queues toasts from
 * bridge updates, which the UI removes one at a time with consumeMessage. openSymbol stores a
 * chart id and ticker pair for the UI to act on and then clear with clearPending. It also tags the
 * given change percent with that id, so the state shows the percent only once the bridge reports
 * the same symbol.
 */
package com.alnofen.app.ui.chart

import androidx.lifecycle.ViewModel
import com.alnofen.app.data.BridgeState
import com.alnofen.app.data.BridgeToast
import com.alnofen.app.data.Timeframe
import com.alnofen.app.data.isFuturesId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Chart state folded from bridge updates, plus a queue of toast messages. */
class ChartViewModel : ViewModel() {

    private val _state = MutableStateFlow(ChartUiState())
    val state: StateFlow<ChartUiState> = _state.asStateFlow()

    private val _messages = MutableStateFlow<List<BridgeToast>>(emptyList())
    val messages: StateFlow<List<BridgeToast>> = _messages.asStateFlow()

    private val _pending = MutableStateFlow<Pair<String, String>?>(null)
    val pendingSymbol: StateFlow<Pair<String, String>?> = _pending.asStateFlow()
    fun openSymbol(chartId: String, ticker: String, changePct: Double?) {
        _pending.value = chartId to ticker
        _state.update { it.copy(change = changePct, changeFor = chartId) }
    }
    fun clearPending() { _pending.value = null }

    var defaultTfApplied = false

    fun onBridge(b: BridgeState) {
        _state.update { s ->
            val symbolChanged = b.sym.isNotEmpty() && b.sym != s.symbolId
            // An empty sym or tf keeps the previous value, while a non-empty tf label that
            // fromLabel does not match clears tf. On a new symbol, a missing last price is dropped
            // instead of carried over.
            s.copy(
                ready = b.ready,
                symbolId = b.sym.ifEmpty { s.symbolId },
                tf = Timeframe.fromLabel(b.tf) ?: s.tf.takeIf { b.tf.isEmpty() },
                last = b.last ?: if (symbolChanged) null else s.last,
                qty = if (symbolChanged) {
                    // A new symbol resets quantity to its minimum step.
                    if (isFuturesId(b.sym)) 1.0 else 0.01
                } else s.qty,
                paperOn = b.paper,
                position = b.pos?.let {
                    // For example, side "sell", qty 2.5 and avg 1234.5 give "Short 2.5 @
                    // 1,234.50"; any other side reads Long.
                    val side = if (it.side == "sell") "Short" else "Long"
                    "$side ${trimQty(it.qty)} @ ${trimPrice(it.avg)}"
                },
                pageUid = b.uid
            )
        }
        // Blank toasts are dropped, and the rest are appended so the queue keeps arrival order.
        if (b.toasts.isNotEmpty()) _messages.update { cur -> cur + b.toasts.filter { it.msg.isNotBlank() } }
    }

    fun consumeMessage() { _messages.update { if (it.isNotEmpty()) it.drop(1) else it } }

    fun pickTf(tf: Timeframe) = _state.update { it.copy(tf = tf) }

    fun inc() = _state.update {
        val step = it.qtyStep
        // round2 removes floating drift, so 0.1 plus 0.01 gives 0.11.
        it.copy(qty = round2(it.qty + step).coerceAtMost(if (it.futures) 500.0 else 1_000_000.0))
    }
    fun dec() = _state.update {
        val step = it.qtyStep
        // Quantity never falls below one step, so 0.01 minus 0.01 stays at 0.01.
        it.copy(qty = round2(it.qty - step).coerceAtLeast(step))
    }

    fun setFullscreen(on: Boolean) = _state.update { it.copy(fullscreen = on) }

    /**
     * Switching classic mode also clears any active drawing tool.
     */
    fun setClassic(on: Boolean) = _state.update { it.copy(classic = on, tool = null) }

    fun setPriceStyle(s: PriceStyle) = _state.update { it.copy(priceStyle = s) }

    fun setTool(t: DrawTool?) = _state.update { it.copy(tool = t) }

    private fun round2(v: Double) = java.math.BigDecimal(v)
        .setScale(2, java.math.RoundingMode.HALF_UP).toDouble()

    companion object {
        fun trimQty(q: Double): String =
            java.math.BigDecimal(q).setScale(4, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

        fun trimPrice(p: Double): String = String.format(java.util.Locale.US, "%,.2f", p)
    }
}
