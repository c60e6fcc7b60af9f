/*
 * Bundles nine Int chart style values into one value-compared data class.
 */
package com.alnofen.app.ui.chart

data class ChartPalette(
    val bg: Int, val grid: Int, val text: Int, val up: Int, val down: Int,
    val cross: Int, val tagBg: Int, val tagText: Int, val legend: Int,
)
