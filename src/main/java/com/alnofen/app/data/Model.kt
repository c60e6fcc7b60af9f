/*
 * Groups everything one element set can draw, tagged with a pane name. inPrice is true only when
 * the pane is "price".
 */
package com.alnofen.app.data

/** One renderable element set. */
class Model(
    val id: String, val title: String, val pane: String, val layer: Boolean,
    val series: List<Series>, val fills: List<Fill>, val priceLines: List<PriceLine>,
    val backgrounds: List<Background>, val barColors: IntArray?,
    val lines: List<Seg>, val boxes: List<BoxObj>, val labels: List<LabelObj>,
    val polys: List<Poly>, val lineFills: List<LineFill>, val tables: List<TableObj>,
) {
    val inPrice: Boolean get() = pane == "price"
    /**
     * Hidden series alone don't count; any other non-empty list, or barColors being set, makes the
     * set drawable.
     */
    val drawable: Boolean get() =
        series.any { !it.hidden } || fills.isNotEmpty() || priceLines.isNotEmpty() ||
            backgrounds.isNotEmpty() || barColors != null || lines.isNotEmpty() ||
            boxes.isNotEmpty() || labels.isNotEmpty() || polys.isNotEmpty() ||
            lineFills.isNotEmpty() || tables.isNotEmpty()
}
