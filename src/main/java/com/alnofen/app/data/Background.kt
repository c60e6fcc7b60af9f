package com.alnofen.app.data

/** A background color band over a bar span (horizontal range). */
class Background(val from: Int, val to: Int, val color: Int)
