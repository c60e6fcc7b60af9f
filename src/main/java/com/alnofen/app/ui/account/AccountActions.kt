package com.alnofen.app.ui.account

import com.alnofen.app.data.ThemeMode
import com.alnofen.app.data.Timeframe

/** Callbacks raised by the Account screen. */
data class AccountActions(
    val onSignIn: () -> Unit = {},
    val onSignOut: () -> Unit = {},
    val onTheme: (ThemeMode) -> Unit = {},
    val onTf: (Timeframe) -> Unit = {},
    val onNotifications: () -> Unit = {},
    val onAgreement: () -> Unit = {},
    val onHelp: () -> Unit = {},
)
