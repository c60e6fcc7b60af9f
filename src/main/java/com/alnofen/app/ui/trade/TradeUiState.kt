package com.alnofen.app.ui.trade

import com.alnofen.app.data.OrderType
import com.alnofen.app.data.PaperSnapshot
import com.alnofen.app.data.PaperSpec
import com.alnofen.app.data.bracketPrice
import com.alnofen.app.data.bracketValue
import com.alnofen.app.data.displayTicker

/** UI state for the trade sheet. */
data class TradeUiState(
    val snap: PaperSnapshot = PaperSnapshot(),
    val ticket: Ticket = Ticket(),
    /** Whether the shown prices are sample data. */
    val sample: Boolean = false,
    val tab: PanelTab = PanelTab.SCALP,
) {
    val spec: PaperSpec? get() = snap.spec
    /**
     * A missing spec counts as futures, so qty steps by whole contracts until a crypto spec
     * arrives.
     */
    val futures: Boolean get() = spec?.kind != "crypto"

    /** Quantity step: crypto 0.01, futures 1 contract. */
    val qtyStep: Double get() = if (futures) 1.0 else 0.01
    /**
     * Two decimals until the spec loads.
     */
    val decimals: Int get() = spec?.decimals ?: 2

    /** Page heading: display form of the snapshot symbol. */
    val ticker: String get() = displayTicker(snap.sym)

    /** Limit/stop price as a number (null while the field is empty/invalid). */
    val orderPrice: Double?
        get() = ticket.priceText.replace(",", "").toDoubleOrNull()?.takeIf { it > 0 }

    /** Reference entry for bracket math: market → last, else the ticket price. */
    fun entry(): Double? = if (ticket.type == OrderType.MARKET) snap.last else orderPrice

    /**
     * Null without a spec or an entry; the false flag marks the stop-loss leg.
     */
    fun sl(side: String): Double? =
        spec?.let { s -> entry()?.let { bracketPrice(side, it, ticket.slTicks, s.tick, false) } }

    /**
     * Same as sl, with the take-profit flag set.
     */
    fun tp(side: String): Double? =
        spec?.let { s -> entry()?.let { bracketPrice(side, it, ticket.tpTicks, s.tick, true) } }

    /** Money value of one bracket leg at the entry, computed on the buy side. */
    fun legValue(takeProfit: Boolean): Double? {
        val s = spec ?: return null
        val e = entry() ?: return null
        // Always priced on the buy side, whatever side is traded, so the shown value does not
        // depend on which button is pressed.
        val px = (if (takeProfit) tp("buy") else sl("buy")) ?: return null
        return bracketValue("buy", ticket.qty, e, px, s.pointValue)
    }

    /** Trading is enabled only when the engine is ready and on, the spec is loaded,
     *  a last price exists, and non-market types have a valid price. */
    val canTrade: Boolean
        get() = snap.ready && snap.on && spec != null && snap.last != null &&
            (ticket.type == OrderType.MARKET || orderPrice != null)

    /** A market order needs a ready, running engine, a spec and a last price. */
    val canMarket: Boolean
        get() = snap.ready && snap.on && spec != null && snap.last != null
}
