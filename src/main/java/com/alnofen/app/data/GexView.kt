package com.alnofen.app.data

/**
 * Gamma levels fetched from the server for one [market].
 */
data class GexView(
  val market: GexMarket,
  val spot: Double,
  val netGex: Double?,
  val positive: Boolean?,
  val levels: List<GexLevel>,
  val dataTs: Double?,
  val stale: Boolean,
) {
  /** Price of the zero-gamma (GEX flip) level, or null when there is none. */
  val zero: Double? get() = levels.firstOrNull { it.kind == LevelKind.ZERO_GAMMA }?.price

  /** Points the spot sits above (+) or below (−) the flip; null w/o flip. */
  val spotVsFlip: Double? get() = zero?.let { spot - it }

  // The nearest wall above/below reference [spot], never the SPOT level.
  private val walls get() = levels.filter { it.kind != LevelKind.SPOT }
  /**
   * With spot 100 and walls at 95, 98, 103, 110, above is 103 and below is 98.
   */
  val above: GexLevel? get() = walls.filter { it.price > spot }.minByOrNull { it.price - spot }
  /**
   * A wall priced exactly at spot is in neither above nor below.
   */
  val below: GexLevel? get() = walls.filter { it.price < spot }.maxByOrNull { it.price }
}
