package com.alnofen.app.data

/** Chart marker as drawn. */
class Marker(val i: Int, val position: String, val shape: String, val color: Int, val text: String, val size: String)
