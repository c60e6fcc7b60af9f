package com.alnofen.app.ui.trade

import com.alnofen.app.data.OrderType

/** The order ticket's entry-side state. */
data class Ticket(
    val type: OrderType = OrderType.MARKET,
    val qty: Double = 1.0,
    val priceText: String = "",
    val slTicks: Int = 0,
    val tpTicks: Int = 0,
)
