package com.alnofen.app

import com.alnofen.app.data.AppUpdater

// Runs the app update from the root composition.
internal class AppUpdateCheck(private val updater: AppUpdater) { suspend fun run() { updater.update() } }
