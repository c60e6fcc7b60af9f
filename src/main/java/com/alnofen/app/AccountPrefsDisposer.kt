package com.alnofen.app

import androidx.compose.runtime.DisposableEffectResult
import com.alnofen.app.data.AccountPrefsSync

// Stops the account prefs sync when the effect leaves the composition.
class AccountPrefsDisposer(private val acctPrefs: AccountPrefsSync?) : DisposableEffectResult { override fun dispose() {
        // With no sync given (null), dispose does nothing.
        acctPrefs?.stop()
    }

}
