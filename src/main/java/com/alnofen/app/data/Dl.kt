/*
 * Represents the states of a job that tracks progress: idle, running with done and total counts,
 * ready with a resulting file, or failed with a message.
 */
package com.alnofen.app.data

import java.io.File

sealed interface Dl {
    data object Idle : Dl
    data class Running(val done: Long, val total: Long) : Dl {
        /**
         * A zero or negative total gives 0f, which avoids dividing by zero; for example, done 50
         * of total 200 gives 0.25.
         */
        val fraction: Float get() = if (total > 0) done.toFloat() / total else 0f
    }
    data class Ready(val file: File) : Dl
    data class Failed(val message: String) : Dl
}
