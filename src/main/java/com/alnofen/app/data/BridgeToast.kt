package com.alnofen.app.data

import kotlinx.serialization.Serializable

/** A toast message: its [type] and its text [msg]. */
@Serializable
data class BridgeToast(val type: String = "info", val msg: String = "")
