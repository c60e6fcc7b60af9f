/*
 * Holds two integer values, a and b, together with a color.
 */
package com.alnofen.app.data

class Fill(val a: Int, val b: Int, val color: Int)
