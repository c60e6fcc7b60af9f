package com.alnofen.app

import com.alnofen.app.data.AppUpdater

// Runs the app update.
internal class AppUpdateRun(private val updater: AppUpdater) { suspend fun run() { updater.update() } }
