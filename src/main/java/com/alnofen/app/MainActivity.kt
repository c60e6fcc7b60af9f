package com.alnofen.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.alnofen.app.auth.AuthRepository
import com.alnofen.app.data.AppPrefs
import com.alnofen.app.data.AppUpdater
import com.alnofen.app.data.ThemeMode
import com.alnofen.app.ui.chart.ChartWeb
import com.alnofen.app.ui.theme.AlnoFenTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Host single-Activity. Builds the dependencies (auth repo, prefs, the
 * chart WebView, app-updater) then renders [TzRoot] inside the
 * app-wide theme. The activity also checks for app updates, passes push
 * deep-link intents into the root flow, and tears the WebView down with
 * the activity.
 */
class MainActivity : ComponentActivity() {

    private lateinit var chartWeb: ChartWeb
    private lateinit var updater: AppUpdater

    /** pending push deep-link payload */
    val pushLink = MutableStateFlow<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val auth = AuthRepository(applicationContext)
        val prefs = AppPrefs(applicationContext)
        chartWeb = ChartWeb(applicationContext)
        // Null when the launching intent carries no tz_link extra.
        pushLink.value = intent?.getStringExtra("tz_link")
        updater = AppUpdater(applicationContext, 10)
        // Re-check for updates every 6 h while the activity is at least started.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The delay comes first, so the first periodic check runs 6 h (21,600,000 ms)
                // after reaching STARTED, and onResume covers the immediate check. Stopping
                // cancels this loop and the next start begins a fresh 6 h wait.
                while (true) { delay(6 * 3_600_000L); updater.check() }
            }
        }

        setContent {
            val mode by prefs.theme.collectAsState()
            val darkTheme = when (mode) {
                ThemeMode.DARK -> true
                ThemeMode.LIGHT -> false
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
            }
            AlnoFenTheme(darkTheme) {
                TzRoot(
                    auth = auth,
                    chartWeb = chartWeb,
                    pushLink = pushLink,
                    prefs = prefs,
                    dark = darkTheme,
                    updater = updater,
                )
            }
        }
    }

    /**
     * Continue a pending update install, then check for a new update.
     * See [AppUpdater.resumeInstall].
     */
    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            updater.resumeInstall()
            // Check at most once an hour.
            updater.check(3_600_000L)
        }
    }

    // handle push deep-links that arrive while the app is already open
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent without tz_link leaves any pending link in place rather than clearing it to
        // null.
        intent.getStringExtra("tz_link")?.let { pushLink.value = it }
    }

    override fun onDestroy() {
        // A new ChartWeb is built in every onCreate, so each one is destroyed with its own
        // activity, including when the activity is recreated.
        chartWeb.destroy()
        super.onDestroy()
    }
}
