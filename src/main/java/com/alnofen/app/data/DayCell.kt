package com.alnofen.app.data

import java.time.LocalDate

/** One calendar cell: the day's P&L and trade count. */
data class DayCell(val date: LocalDate, val pnl: Double?, val trades: Int)
