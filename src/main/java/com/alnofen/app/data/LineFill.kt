package com.alnofen.app.data

/** A fill of [color] between the segments [a] and [b]. */
class LineFill(
    val a: Seg, val b: Seg,
    val color: Int,
)
