/*
 * Drawing tools, each with its bridge type string, display label and the number of chart points it
 * takes.
 */
package com.alnofen.app.ui.chart

enum class DrawTool(
    val type: String,
    val label: String,
    val points: Int,
) {
    TREND("trendline", "Trend line", 2),
    RAY("ray", "Ray", 2),
    HLINE("hline", "Horizontal line", 1),
    VLINE("vline", "Vertical line", 1),
    BOX("box", "Rectangle", 2),
    FIB("fibretracement", "Fib retracement", 2),
}
