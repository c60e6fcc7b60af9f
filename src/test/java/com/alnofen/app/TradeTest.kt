/*
 * Drives the trade tab in paper mode and checks what reaches the chart page through page(): its
 * paper flag, calls, positions, orders, closed trades and opened panels. Order buttons stay
 * disabled until paper trading is switched on. trade() does that and waits for an enabled buy
 * button, so each test starts from a tradable screen. Prices are checked against the last "NQ1!"
 * bar from StandInServer.
 */
package com.alnofen.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.StandInServer

class TradeTest : AppTest() {
    /**
     * Element 4 of the last "NQ1!" bar at "15"; the DOM test derives its expected limit price from
     * it.
     */
    private val last = StandInServer.bars("NQ1!", "15")!!.last()[4]

    private fun trade(on: Boolean = true) {
        tab("trade")
        waitForTag("trade-symbol", "NQ")
        if (on) {
            click("paper-on")
            // A non-empty list means at least one buy button is enabled; the wait gives up after 5
            // s.
            rule.waitUntil(5_000) { rule.onAllNodes(hasTestTag("buy") and androidx.compose.ui.test.isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun ordersStayDisabledUntilPaperTradingIsOn() {
        trade(on = false)
        rule.onNodeWithTag("buy").assertIsNotEnabled()
        click("paper-on")
        rule.waitUntil(5_000) { page().paperOn }
        // Switching paper trading on must show the opening balance of $50,000.00.
        waitForTag("trade-account", "Balance $50,000.00")
        rule.waitUntil(5_000) { rule.onAllNodes(hasTestTag("buy") and androidx.compose.ui.test.isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun panelSwitchesBetweenScalpDomAndOrder() {
        trade()
        click("tab:DOM"); waitFor(hasTestTag("dom-buy:0"))
        click("tab:ORDER"); waitFor(hasTestTag("type:limit"))
        // The limit type exists only on the ORDER panel, so it must be gone once SCALP is shown.
        click("tab:SCALP"); rule.onNodeWithTag("type:limit").assertDoesNotExist()
    }

    @Test
    fun ticketTypePriceQuantityAndBracket() {
        trade(); click("tab:ORDER")
        click("type:limit")
        rule.onNodeWithTag("price").performTextReplacement("19600.00")
        // One step adds one 0.25 tick: 19600.00 becomes 19600.25.
        click("price+")
        waitForTag("price", "19600.25")
        click("qty+"); waitForTag("qty", "2")
        click("sl+"); waitForTag("sl", "4 ticks")
        click("tp+"); click("tp+"); waitForTag("tp", "8 ticks")
        // The stop price is 19600.25 minus 4 ticks of 0.25, that is 19600.25 − 1.00 = 19,599.25.
        waitForTag("sl", "19,599.25")
    }

    @Test
    fun buyWithTheTicketOpensAPositionAndCloseEndsIt() {
        trade(); click("tab:ORDER")
        click("buy")
        rule.waitUntil(5_000) { page().calls.any { it.startsWith("order(") } }
        waitForText("buy 1 NQ1! @")
        clickText("Close")
        // Closing must remove the position and leave exactly one closed trade.
        rule.waitUntil(5_000) { page().positions.isEmpty() && page().trades.size == 1 }
    }

    @Test
    fun scalpBuysAndSellsAtMarket() {
        trade()
        click("qty+")
        click("sell")
        // One qty+ step takes the quantity to 2, so the single market sell must carry qty 2.0.
        rule.waitUntil(5_000) { page().positions.singleOrNull()?.let { it.getString("side") == "sell" && it.getDouble("qty") == 2.0 } == true }
    }

    @Test
    fun domClickPlacesALimitAtThatPriceAndCancelRemovesIt() {
        trade(); click("tab:DOM")
        click("dom-buy:2")
        rule.waitUntil(5_000) { page().orders.size == 1 }
        // The expected price is the last price rounded to the 0.25 grid plus 0.5, two ticks above.
        // For example, a last of 19600.10 gives 78400 × 0.25 + 0.5 = 19600.50.
        assertEquals(last.let { Math.round(it / 0.25) * 0.25 } + 0.5, page().orders[0].getDouble("price"), 1e-9)
        waitForText("limit")
        clickText("Cancel")
        rule.waitUntil(5_000) { page().orders.isEmpty() }
    }

    @Test
    fun flattenAsksFirstAndCancelLeavesAll() {
        trade()
        click("buy")
        until { rule.onAllNodes(hasTestTag("flatten") and androidx.compose.ui.test.isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        click("flatten"); waitForText("Close all positions?"); clickText("Cancel")
        // Cancel in the confirmation must leave the position open.
        assertEquals(1, page().positions.size)
        click("flatten"); waitForText("Close all positions?"); clickText("Flatten")
        until { page().positions.isEmpty() }
    }

    @Test
    fun pickingTheInstrumentOpensChartsWithTheSearch() {
        trade(on = false)
        click("trade-symbol")
        waitFor(hasTestTag("chart-title"))
        // Picking the instrument must open the chart's search and send a search call to the page.
        until { "search" in page().opened }
        assertTrue(page().calls.any { it.startsWith("search(") })
    }
}
