/*
 * Holds one serializable snapshot of flags, a symbol and its last price, a spec or its error, an
 * account, and lists of positions, orders and trades.
 */
package com.alnofen.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that lacks a key still succeeds: lists come back
 * empty, and nullable fields come back null.
 */
@Serializable
data class PaperSnapshot(
    val t: String = "paper",
    val ready: Boolean = false,
    val on: Boolean = false,
    val signedIn: Boolean = false,
    val sym: String = "",
    val last: Double? = null,
    val spec: PaperSpec? = null,
    val specError: String? = null,
    val acct: PaperAcct? = null,
    val positions: List<PaperPos> = emptyList(),
    val orders: List<PaperOrder> = emptyList(),
    val trades: List<PaperTrade> = emptyList()
)
