package com.alnofen.app.ui.trade

import androidx.lifecycle.ViewModel
import com.alnofen.app.data.OrderType
import com.alnofen.app.data.PaperSnapshot
import com.alnofen.app.data.bracketStep
import com.alnofen.app.data.defaultOrderPrice
import com.alnofen.app.data.orderJson
import com.alnofen.app.data.roundTick
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Paper-trade ticket state for the active ticker.
 *
 * Order actions return a "TZB.order(...)" call string, or null when the
 * action must stay disabled.
 */
class TradeViewModel : ViewModel() {

    private val _state = MutableStateFlow(TradeUiState())
    val state: StateFlow<TradeUiState> = _state.asStateFlow()

    /**
     * Rounding to 4 places removes binary drift, so 0.1 + 0.2 becomes 0.3 rather than
     * 0.30000000000000004.
     */
    private fun Double.round4(): Double =
        BigDecimal(this).setScale(4, RoundingMode.HALF_UP).toDouble()

    /**
     * Push a new engine snapshot:
     *  - new ticker → fresh ticket keeping the type, crypto qty 0.01, futures qty 1;
     *  - limit/stop with an empty price → seed the default order price.
     */
    fun onSnapshot(s: PaperSnapshot) = _state.update { cur ->
        val newTicker = s.sym != cur.snap.sym && s.sym.isNotEmpty()
        val spec = s.spec
        val isCrypto = spec?.kind == "crypto"
        var ticket = cur.ticket
        // An empty symbol never resets the ticket; a new ticker keeps only the order type and a
        // one-step qty.
        if (newTicker) ticket = Ticket(type = cur.ticket.type, qty = if (isCrypto) 0.01 else 1.0)

        // Default limit/stop price when empty.
        val last = s.last
        // Runs after the reset so a new ticker is seeded from its own last price. The default is
        // always taken on the buy side.
        if (ticket.type != OrderType.MARKET && ticket.priceText.isEmpty() && last != null && spec != null) {
            val px = defaultOrderPrice(ticket.type, "buy", last, spec.tick)
            ticket = ticket.copy(priceText = fmt(px, spec.decimals))
        }
        cur.copy(snap = s, ticket = ticket)
    }

    fun setType(type: OrderType) {
        _state.update { st ->
            val spec = st.spec
            val last = st.snap.last
            // With no spec or last price, limit/stop gets an empty price and stays disabled until
            // one is typed.
            val px = if (type == OrderType.MARKET || spec == null || last == null) ""
                     else fmt(defaultOrderPrice(type, "buy", last, spec.tick), spec.decimals)
            st.copy(ticket = st.ticket.copy(type = type, priceText = px))
        }
    }

    fun setTab(t: PanelTab) = _state.update { it.copy(tab = t) }

    /** Scalp: market order at the current qty, no brackets. */
    fun scalpCall(side: String): String? {
        val st = _state.value
        if (!st.canMarket) return null
        return "TZB.order(${orderJson(side, OrderType.MARKET, st.ticket.qty, null, null, null)})"
    }

    /** DOM row click: a LIMIT at that price, this qty, no brackets. */
    fun domCall(side: String, price: Double): String? {
        val st = _state.value
        // The row price replaces the ticket price, so only the market gate applies.
        if (!st.canMarket || !price.isFinite() || price <= 0) return null
        return "TZB.order(${orderJson(side, OrderType.LIMIT, st.ticket.qty, price, null, null)})"
    }

    fun setPriceText(v: String) = _state.update {
        // Commas and signs are dropped, and the text is capped at 16 chars. Text with two dots
        // still passes and parses to a null orderPrice.
        it.copy(ticket = it.ticket.copy(priceText = v.filter { c -> c.isDigit() || c == '.' }.take(16)))
    }

    fun stepPrice(dir: Int) = _state.update { st ->
        val spec = st.spec ?: return@update st
        // With no valid typed price, stepping starts from the last price.
        val cur = st.orderPrice ?: st.snap.last ?: return@update st
        val next = roundTick(cur + dir * spec.tick, spec.tick)
        st.copy(ticket = st.ticket.copy(priceText = fmt(next, spec.decimals)))
    }

    fun stepQty(dir: Int) = _state.update {
        val max = it.spec?.maxQty ?: if (it.futures) 500.0 else 1_000_000.0
        // Rounded before clamping; the floor of one step keeps qty above zero.
        val next = (it.ticket.qty + dir * it.qtyStep).round4().coerceIn(it.qtyStep, max)
        it.copy(ticket = it.ticket.copy(qty = next))
    }

    fun stepBracket(takeProfit: Boolean, dir: Int) = _state.update {
        val step = bracketStep(it.spec, it.snap.last)
        val cur = if (takeProfit) it.ticket.tpTicks else it.ticket.slTicks
        val next = (cur + dir * step).coerceIn(0, 100_000)
        it.copy(ticket = if (takeProfit) it.ticket.copy(tpTicks = next) else it.ticket.copy(slTicks = next))
    }

    /** The JS call for a buy/sell, or null when the button must stay disabled. */
    fun orderCall(side: String): String? {
        val st = _state.value
        if (!st.canTrade) return null
        val json = orderJson(side, st.ticket.type, st.ticket.qty, st.orderPrice, st.sl(side), st.tp(side))
        return "TZB.order($json)"
    }

    companion object {
        /** Plain decimal text, half-up, with 0..8 decimals. */
        fun fmt(value: Double, decimals: Int): String =
            BigDecimal(value).setScale(decimals.coerceIn(0, 8), RoundingMode.HALF_UP).toPlainString()
    }
}
