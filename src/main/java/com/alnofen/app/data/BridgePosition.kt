/*
 * Serializable position record of side, quantity and avg, with no validation.
 */
package com.alnofen.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BridgePosition(val side: String, val qty: Double, val avg: Double)
