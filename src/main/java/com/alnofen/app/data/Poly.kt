package com.alnofen.app.data

/** Drawn polygon, optionally closed and filled. */
class Poly(val xs: DoubleArray, val ys: DoubleArray, val color: Int, val width: Float, val style: String, val closed: Boolean, val fill: Int)
