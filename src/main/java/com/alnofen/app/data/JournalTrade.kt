package com.alnofen.app.data

/** One trade in the journal. */
data class JournalTrade(
    val id: String,
    val instrument: String,
    val direction: String,
    val date: String,
    val time: String?,
    val positionSize: Double?,
    val pnl: Double?,
    val tags: List<String> = emptyList(),
)
