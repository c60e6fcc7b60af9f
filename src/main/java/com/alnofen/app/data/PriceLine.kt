package com.alnofen.app.data

/** Drawn horizontal price level. */
class PriceLine(val price: Double, val color: Int, val style: String, val width: Float, val title: String)
