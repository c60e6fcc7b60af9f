/*
 * Holds one table cell's text with its foreground and background color values.
 */
package com.alnofen.app.data

class TableCell(val text: String, val color: Int, val bg: Int)
