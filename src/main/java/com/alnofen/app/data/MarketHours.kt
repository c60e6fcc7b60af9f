package com.alnofen.app.data

import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId

/**
 * The zone follows daylight saving, so 17:00 ET stays correct in both EST and EDT.
 */
private val NY: ZoneId = ZoneId.of("America/New_York")

/** Futures rest window (17:00-18:00 ET) and weekend close. */
fun isFuturesMarketOpen(now: Instant): Boolean {
    val t = now.atZone(NY)
    // Minutes since local midnight; for example, 17:30 gives 1050.
    val mins = t.hour * 60 + t.minute
    return when (t.dayOfWeek) {
        DayOfWeek.SATURDAY -> false
        DayOfWeek.SUNDAY -> mins >= 18 * 60   // reopens 18:00 ET; before that stays closed
        DayOfWeek.FRIDAY -> mins < 17 * 60    // closes 17:00 ET, stays closed through the weekend
        else -> !(mins >= 17 * 60 && mins < 18 * 60)  // daily halt 17:00-18:00
    }
}

/** Greeting bands: morning 5-12, afternoon 12-17, else evening. */
fun dayPart(hour: Int): DayPart = when (hour) {
    in 5..11 -> DayPart.MORNING
    in 12..16 -> DayPart.AFTERNOON
    else -> DayPart.EVENING
}
