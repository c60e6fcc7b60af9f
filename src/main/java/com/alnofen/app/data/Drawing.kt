package com.alnofen.app.data

/** A manual canvas drawing anchored by times and prices. */
class Drawing(
    val id: String,
    val type: String,
    val pane: String,
    val times: LongArray,
    val prices: DoubleArray,
    val color: Int,
    val width: Float,
    val style: String,
    val fill: Int,
)
