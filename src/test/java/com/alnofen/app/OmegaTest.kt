/*
 * Tests the OMEGA product screen: the gamma levels for the chosen market, switching markets by
 * chip, the signed-out prompt, the view model's error and retry, and the link to the chart. The UI
 * tests open the product through omega() and then match levels by content descriptions of the form
 * "kind, value". The error test builds OmegaViewModel directly and supplies its own load function,
 * so it needs no screen or server.
 */
package com.alnofen.app

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import com.alnofen.app.data.GexMarket
import com.alnofen.app.data.GexView
import com.alnofen.app.data.formatPrice
import com.alnofen.app.ui.m4.GexState
import com.alnofen.app.ui.m4.OmegaViewModel
import java.io.IOException
import androidx.compose.ui.test.performScrollToNode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.StandInServer

class OmegaTest : AppTest() {
    /**
     * Waits for the MNQ chip, the first market shown, before any level is checked.
     */
    private fun omega() { click("product:OMEGA"); waitFor(hasTestTag("chip:MNQ")) }
    /**
     * substring = true lets the description carry more text after the value and still match.
     */
    private fun level(kind: String, value: String) = waitFor(hasContentDescription("$kind, $value", substring = true))

    @Test
    fun signedInUserSeesTheLevelsOfTheChosenMarket() {
        signIn(); omega()
        // MNQ levels are expected with thousands separators and two decimals.
        level("Spot", "21,480.25"); level("Call wall", "21,800.00"); level("Zero gamma", "21,150.00"); level("Put wall", "20,900.00")
        waitFor(hasContentDescription("Expected high, 21,720.50"))
        waitFor(hasContentDescription("Regime, Calmer"))
        waitForTag("age", "GEX updated")
    }

    @Test
    fun switchingTheMarketLoadsItsLevels() {
        signIn(); omega()
        level("Spot", "21,480.25")
        click("chip:MGC")
        // After the switch, MGC's spot is expected with one decimal, while MNQ's has two.
        level("Spot", "2,651.3")
        waitForTag("age", "stale")
        waitFor(hasContentDescription("Regime, Calmer"))
    }

    @Test
    fun signedOutUserGetsTheSignInPrompt() {
        omega()
        waitForText("Options unlock with your account")
        clickText("Sign in (free)")
        waitForText("Welcome back")
    }

    @Test
    fun aLoadErrorShowsItsMessageAndRetryLoadsAgain() = runBlocking {
        var fail = true
        val view = GexView(GexMarket.MNQ, 1.0, null, null, emptyList(), null, false)
        // The lambda reads fail on every call, so flipping it changes the outcome without building
        // a new view model.
        val vm = OmegaViewModel(load = { if (fail) throw IOException("HTTP 500") else view })
        vm.refresh()
        // The message is a fixed user text, not the exception's own "HTTP 500".
        assertEquals("Levels could not load. Check your connection.", (vm.state.value.gex as GexState.Failed).message)
        fail = false
        refreshOmega(vm)
        assertTrue(vm.state.value.gex is GexState.Ready)
    }

    @Test
    fun theMarketOpensOnTheChart() {
        signIn(); omega()
        level("Spot", "21,480.25")
        // Scrolls the scrollable container until the link has been composed, because it may lie
        // below the visible area.
        rule.onNode(androidx.compose.ui.test.hasScrollToNodeAction()).performScrollToNode(androidx.compose.ui.test.hasText("Open MNQ on the chart"))
        clickText("Open MNQ on the chart")
        waitFor(hasTestTag("chart-title"))
        until { page().sym == "futures:MNQ1!" }
        // The chart title must show element 4 of the last "MNQ1!" bar at "15" from StandInServer,
        // formatted to two decimals.
        waitForTag("chart-title", formatPrice(StandInServer.bars("MNQ1!", "15")!!.last()[4], 2))
    }
}
