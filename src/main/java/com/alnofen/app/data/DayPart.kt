package com.alnofen.app.data

/** Part of the day. */
enum class DayPart { MORNING, AFTERNOON, EVENING }
