package com.alnofen.app

import com.alnofen.app.data.AppUpdater

// Reference to AppUpdater.dismiss.
internal class AppUpdateDismiss(private val updater: AppUpdater) : () -> Unit { override fun invoke() = updater.dismiss()
}
