/*
 * Three order kinds, each with a lowercase id and a display label.
 */
package com.alnofen.app.data

enum class OrderType(val id: String, val label: String) { MARKET("market", "Market"), LIMIT("limit", "Limit"), STOP("stop", "Stop") }
