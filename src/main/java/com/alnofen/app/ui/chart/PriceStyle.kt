/*
 * Price series display styles, each paired with its shown label.
 */
package com.alnofen.app.ui.chart

enum class PriceStyle(val label: String) {
    CANDLES("Candles"),
    BARS("Bars"),
    LINE("Line"),
    AREA("Area"),
}
