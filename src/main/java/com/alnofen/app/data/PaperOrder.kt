/*
 * Holds one order as an immutable, serializable value.
 */
package com.alnofen.app.data

import kotlinx.serialization.Serializable

/**
 * Omitted sl or tp decode as null.
 */
@Serializable
data class PaperOrder(
    val id: Long,
    val sym: String,
    val side: String,
    val type: String,
    val qty: Double,
    val price: Double,
    val sl: Double? = null,
    val tp: Double? = null
)
