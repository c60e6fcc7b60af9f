/*
 * A table with a position string, background color, and rows of nullable cells.
 */
package com.alnofen.app.data

class TableObj(val position: String, val bg: Int, val cells: List<List<TableCell?>>)
