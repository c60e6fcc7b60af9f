package com.alnofen.app.data

/** One indicator line / histogram with its drawing attributes and markers. */
class Series(
    val id: String,
    val kind: String,
    val color: Int,
    val width: Float,
    val style: String,
    val base: Double,
    val hidden: Boolean,
    val title: String,
    val values: DoubleArray,
    val colors: IntArray?,
    val markers: List<Marker>,
)
