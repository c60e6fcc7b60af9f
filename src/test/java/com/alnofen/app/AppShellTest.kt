/*
 * Checks the launched app's frame: it opens on Home, each bottom tab shows a node that only its
 * own route draws, the bell opens Alerts and back returns, and links arrive through onNewIntent.
 * onNewIntent is protected in Activity, so newIntent calls it by reflection on the UI thread, in
 * the same way the system delivers a push tapped while the app is open.
 */
package com.alnofen.app

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

/** The started app: Home with the bottom bar, the tabs, the bell, and push links. */
class AppShellTest : AppTest() {
    @Test
    fun startsOnHomeAndEachTabOpensItsRoute() {
        rule.onNodeWithTag("greeting").assertIsDisplayed()
        rule.onNodeWithTag("tab:home").assertIsDisplayed()
        rule.onNodeWithTag("tab:learn").performClick()
        rule.onNodeWithTag("continue").assertIsDisplayed()
        rule.onNodeWithTag("tab:journal").performClick()
        // The Journal tab asks for sign-in because this test never signs in.
        rule.onNodeWithText("Sign in to open your journal").assertIsDisplayed()
        rule.onNodeWithTag("tab:trade").performClick()
        rule.onNodeWithTag("trade-symbol").assertIsDisplayed()
        rule.onNodeWithTag("tab:charts").performClick()
        rule.onNodeWithTag("chart-trade").assertIsDisplayed()
        rule.onNodeWithTag("tab:home").performClick()
        rule.onNodeWithTag("greeting").assertIsDisplayed()
    }

    @Test
    fun bellOpensAlertsAndBackReturns() {
        rule.onNode(androidx.compose.ui.test.hasContentDescription("Alerts")).performClick()
        rule.onNodeWithText("Price alerts").assertIsDisplayed()
        back()
        rule.onNodeWithTag("greeting").assertIsDisplayed()
    }

    // a push tapped while the app is open: the activity's onNewIntent, as the system calls it
    private fun newIntent(link: String) = rule.runOnUiThread {
        MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
            .apply { isAccessible = true }.invoke(rule.activity, Intent().putExtra("tz_link", link))
    }

    @Test
    fun pushLinksOpenChartsOrTheBrowser() {
        // A /charts link switches to Charts in the app. A link to any other path goes to the
        // browser, and browsed() returns the address of the last ACTION_VIEW intent.
        newIntent("/charts?symbol=BTCUSDT")
        rule.onNodeWithTag("chart-trade").assertIsDisplayed()
        newIntent("/pricing")
        rule.waitForIdle()
        assertEquals("https://site.example/pricing", browsed())
    }
}
