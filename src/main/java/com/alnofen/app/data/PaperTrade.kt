package com.alnofen.app.data

import kotlinx.serialization.Serializable

/** A simulated paper-money trade that was exited (closed round-trip). */
@Serializable
data class PaperTrade(
    val id: Long,
    val sym: String,
    val side: String,
    val qty: Double,
    val entry: Double,
    val exit: Double,
    val pnl: Double,
    val exitAt: Long = 0,
    val reason: String = "",
)
