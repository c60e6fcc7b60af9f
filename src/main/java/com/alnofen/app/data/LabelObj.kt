/*
 * Immutable holder for one label's position, style, colours, text and size.
 */
package com.alnofen.app.data

class LabelObj(
    val x: Double,
    val y: Double,
    val yloc: String,
    val style: String,
    val color: Int,
    val text: String,
    val textColor: Int,
    val size: String
)
