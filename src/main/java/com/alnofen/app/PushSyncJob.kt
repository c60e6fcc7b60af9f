package com.alnofen.app

import android.content.Context
import com.alnofen.app.push.PushTokens

// Syncs the push token, ignoring any failure.
internal class PushSyncJob(private val context: Context) { suspend fun run() { runCatching { PushTokens.sync(context) } }
}
