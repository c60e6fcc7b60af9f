package com.alnofen.app.data

import kotlinx.serialization.Serializable

/**
 * Serializable bridge state snapshot; `t` holds the message type.
 */
@Serializable
data class BridgeState(
    val t: String = "state",
    val ready: Boolean = false,
    val sym: String = "",
    val tf: String = "",
    val last: Double? = null,
    val paper: Boolean = false,
    val pos: BridgePosition? = null,
    val signedIn: Boolean = false,
    val uid: String = "",
    val toasts: List<BridgeToast> = emptyList(),
)
