package com.alnofen.app.data

/** Month aggregate. */
data class MonthStats(val winDays: Int, val tradedDays: Int, val avgTrade: Double?, val net: Double, val closed: Int)
