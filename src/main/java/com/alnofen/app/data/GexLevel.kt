/*
 * Pairs a level kind with its price; parseGex sorts these levels from highest price to lowest.
 */
package com.alnofen.app.data

data class GexLevel(val kind: LevelKind, val price: Double)
