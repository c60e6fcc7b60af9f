/*
 * Writes the current time into now every 30 seconds until its coroutine is cancelled.
 */
package com.alnofen.app

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

/** Ticks `now` every 30s. */
internal suspend fun tickNow(now: MutableLongState) {
    while (true) {
        delay(30_000)
        now.longValue = System.currentTimeMillis()
    }
}
