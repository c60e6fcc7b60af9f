/*
 * Holds a box's edges, fill, border and text styling as immutable values; nothing is computed
 * here.
 */
package com.alnofen.app.data

class BoxObj(
    val left: Double,
    val right: Double,
    val top: Double,
    val bottom: Double,
    val bg: Int,
    val border: Int,
    val borderWidth: Float,
    val borderStyle: String,
    val extend: String,
    val text: String,
    val textColor: Int,
    val hAlign: String,
    val vAlign: String,
)
