package com.alnofen.app.data

/** A line segment of a model, from ([x1], [y1]) to ([x2], [y2]) in bar time and price. */
class Seg(
    val x1: Double, val y1: Double,
    val x2: Double, val y2: Double,
    val color: Int, val width: Float,
    /** Line style: "solid", "dashed", "dotted". */
    val style: String,
    /** Extension: "right", "left", "both" or none. */
    val extend: String,
)
