/*
 * Holds a paper account's balance, equity, profit and loss figures as one serializable value.
 */
package com.alnofen.app.data

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates this class's serializer, so each property name is its encoded
 * key.
 */
@Serializable
data class PaperAcct(
    val balance: Double,
    val equity: Double,
    val unrealized: Double,
    val realized: Double,
    val dayPnl: Double,
    val start: Double,
)
