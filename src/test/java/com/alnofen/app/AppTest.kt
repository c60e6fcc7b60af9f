package com.alnofen.app

import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import standin.ShadowChartPage
import standin.StandInServer

/** The started app on a phone-sized screen, with the stand-ins, and what the job tests share. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
abstract class AppTest {
    init {
        StandInServer.start()
        FirebaseApp.clearInstancesForTest()
        // the update banner sits over the top of every screen: the served release is dismissed
        ApplicationProvider.getApplicationContext<Application>().getSharedPreferences("app_update", 0).edit().putInt("dismissed", 11).apply()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    val app: Application get() = ApplicationProvider.getApplicationContext()

    fun signIn(email: String = "ada@example.com", password: String = "lovelace1") {
        rule.runOnUiThread { FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password) }
        rule.waitForIdle()
    }

    fun tab(route: String) = rule.onNodeWithTag("tab:$route").performClick()
    // a node below the fold is scrolled into view first, where it has a scrolling parent
    private fun SemanticsNodeInteraction.tap() = apply { runCatching { performScrollTo() } }.performClick()
    fun click(tag: String) = rule.onNodeWithTag(tag).tap()
    fun clickText(text: String) = rule.onNodeWithText(text).tap()

    // Work on the main dispatcher (the chart page's jobs) waits on the looper's clock: let it run.
    private fun tick() = shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))

    fun until(ms: Long = 8_000, cond: () -> Boolean) = rule.waitUntil(ms) { tick(); cond() }

    fun waitFor(m: SemanticsMatcher, ms: Long = 8_000) =
        rule.waitUntil(ms) { tick(); rule.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    fun waitForText(text: String, ms: Long = 8_000) = waitFor(hasText(text, substring = true), ms)
    fun waitForTag(tag: String, text: String = "", ms: Long = 8_000) =
        rule.waitUntil(ms) { tick(); rule.onAllNodes(hasTestTag(tag) and hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** The stand-in chart page behind the app's chart WebView. */
    fun page(): ShadowChartPage = Shadow.extract(webView())

    fun webView(): WebView {
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(rule.activity.window.decorView)!!
    }

    /** The address of the last page the app opened in the browser. */
    fun browsed(): String? {
        var last: Intent? = null
        while (true) last = shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } ?: break
        return last?.dataString
    }

    fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
}
