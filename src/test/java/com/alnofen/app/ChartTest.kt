/*
 * Tests the Charts tab, where the app hosts the chart page in a WebView. page() returns its
 * ShadowChartPage, which records the loaded address, symbol, timeframe, opened dialogs, calls and
 * paper state. Each test taps the app's controls, or sets the activity's pushLink directly, and
 * then waits with until for the page to reflect the change. native() switches to the native chart
 * and waits until a captured frame shows candles.
 */
package com.alnofen.app

import android.graphics.Color
import android.net.Uri
import android.webkit.WebResourceRequest
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import com.alnofen.app.data.AppPrefs
import com.alnofen.app.data.Timeframe
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChartTest : AppTest() {
    /**
     * The chart opens on NQ1!, so a title holding that symbol shows the page has loaded.
     */
    private fun charts() { tab("charts"); waitForTag("chart-title", "NQ1!") }
    private fun native() {
        click("chart-more"); clickText("Native chart"); waitFor(hasTestTag("native-chart"))
        // The page hands its frame over on the next poll, decoded off the main thread: wait until red candles show.
        until(15_000) {
            val bmp = rule.onNodeWithTag("native-chart").captureToImage().asAndroidBitmap()
            File("target/screenshots").mkdirs()
            File("target/screenshots/native-chart.png").outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
            val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
            px.count { Color.red(it) > 150 && Color.green(it) < 120 } > 500
        }
    }

    @Test
    fun chartsLoadsThePageWithTheBridgeAndOtherLinksOpenTheBrowser() {
        charts()
        assertEquals("https://chartsite.example/charts", page().lastLoadedUrl)
        assertEquals("day", page().bridge)
        // This is a hand-built main-frame GET request for another page on the chart site. A true
        // result means the WebView does not load it, and browsed() shows that it went to the
        // browser instead.
        val req = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://chartsite.example/pricing.html")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertTrue(page().webViewClient!!.shouldOverrideUrlLoading(webView(), req))
        assertEquals("https://chartsite.example/pricing.html", browsed())
    }

    @Test
    fun stateFollowsThePageAndItsToastsBecomeNotes() {
        charts()
        waitForTag("chart-title", "19,615.81")
        // With autoAdvance off, the Compose clock moves only by the 250 ms steps inside the wait
        // loop, and the loaded note is checked after each step for up to 5 s.
        rule.mainClock.autoAdvance = false
        rule.runOnUiThread { rule.activity.pushLink.value = "/charts?symbol=ES1!" }
        rule.waitUntil(5_000) {
            rule.mainClock.advanceTimeBy(250)
            rule.onAllNodes(androidx.compose.ui.test.hasText("ES1! loaded")).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun pushLinkOpensTheSymbolOnThePage() {
        rule.runOnUiThread { rule.activity.pushLink.value = "/charts?symbol=BTCUSDT" }
        waitForTag("chart-title", "BTCUSDT")
        assertEquals("BTCUSDT", page().sym)
        // MNQ1! is on no list, so the symbol wheel gets a row for it and loses it again with ES1!
        rule.runOnUiThread { rule.activity.pushLink.value = "/charts?symbol=MNQ1!" }
        waitForTag("chart-title", "MNQ1!")
        rule.runOnUiThread { rule.activity.pushLink.value = "/charts?symbol=ES1!" }
        waitForTag("chart-title", "ES1!")
        rule.waitForIdle()
        assertEquals("ES1!", page().sym)
    }

    @Test
    fun titleOpensThePageSearchAndTheDialogsOpenOnThePage() {
        charts()
        click("chart-title"); click("chart-indicators"); click("chart-draw"); click("chart-alerts")
        // Four taps are made, and the page must list the four dialogs in the order they were
        // tapped.
        until { page().opened.size == 4 }
        assertEquals(listOf("search", "indicators", "drawings", "alerts"), page().opened)
    }

    @Test
    fun accountDefaultTimeframeIsAppliedOnce() {
        // The preference is written before the activity is recreated, so the new activity reads
        // it; the page receives H1 as the value 60.
        AppPrefs(app).setDefaultTf(Timeframe.H1)
        rule.activityRule.scenario.recreate()
        charts()
        until { page().tf == "60" }
    }

    @Test
    fun nativeChartDrawsBarsAndANativeToolAddsADrawing() {
        charts(); native()
        click("chart-draw"); clickText("Horizontal line")
        // Choosing Horizontal line and then tapping the chart must send an addDrawing('hline' call
        // to the page.
        rule.onNodeWithTag("native-chart").performTouchInput { this.click(center) }
        until { page().calls.any { it.startsWith("addDrawing('hline'") } }
        click("chart-draw"); clickText("Clear all drawings")
        until { page().calls.any { it.startsWith("clearDrawings") } }
    }

    @Test
    fun panningToTheFirstBarAsksForOlderHistoryAtMostOnceIn4s() {
        charts(); native()
        // Three right swipes pan toward the first bar, yet exactly one page( call may reach the
        // page.
        repeat(3) { rule.onNodeWithTag("native-chart").performTouchInput { swipeRight() } }
        rule.waitForIdle()
        assertEquals(1, page().calls.count { it.startsWith("page(") })
    }

    @Test
    fun fullscreenHidesTheBarsAndBackLeavesIt() {
        charts()
        click("chart-full")
        rule.onNodeWithTag("tab:home").assertDoesNotExist()
        back()
        waitFor(hasTestTag("tab:home"))
    }

    @Test
    fun priceStyleAndNativeModeAreKept() {
        charts(); native()
        click("chart-more"); clickText("Line")
        // Choosing Line is saved in AppPrefs, and native mode is kept as false in the chart
        // preferences.
        assertEquals("LINE", AppPrefs(app).chartStyle.value)
        assertFalse(app.getSharedPreferences("chart", 0).getBoolean("chart_classic_m7", true))
    }

    @Test
    fun thePageSignsInAsTheAppUserAndOutWithIt() {
        charts()
        signIn()
        // The page's uid follows FirebaseAuth: it is set after sign-in and becomes empty after
        // sign-out.
        rule.waitUntil(8_000) { page().uid == "u-ada" }
        rule.runOnUiThread { FirebaseAuth.getInstance().signOut() }
        rule.waitUntil(8_000) { page().uid.isEmpty() }
    }

    @Test
    fun theChartsOwnPaperControlsReachThePage() {
        charts()
        click("chart-paper-on")
        until { page().paperOn }
        waitFor(hasTestTag("chart-buy"))
        // One + step shows a quantity of 2, and the buy must reach the page as
        // paperOrder('buy',2.0) and open exactly one position.
        click("chart-qty+"); waitForTag("chart-qty", "2")
        click("chart-buy")
        until { page().calls.any { it == "paperOrder('buy',2.0)" } && page().positions.size == 1 }
        waitForTag("chart-position", "Long 2 @")
    }
}
