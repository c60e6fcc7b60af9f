package com.alnofen.app.ui.alerts

import com.alnofen.app.data.PriceAlert

/** Callbacks raised by the Alerts screen. */
data class AlertsActions(
    val onBack: () -> Unit = {},
    val onNew: () -> Unit = {},
    val onToggle: (PriceAlert, Boolean) -> Unit = { _, _ -> },
    val onDelete: (PriceAlert) -> Unit = {},
    val onAllowPush: () -> Unit = {},
    val onTestPush: () -> Unit = {},
    val onSignIn: () -> Unit = {},
)
