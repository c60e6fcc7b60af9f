/*
 * Tests the Home watchlist: prices from the quotes server, live updates, adding, reordering and
 * removing rows, device and cloud lists, the product cards and the greeting. close reads the same
 * bars the server serves, so expected prices come from the same data the app gets.
 * rowShowsALiveClose waits for a close that only the live stream sends. One test builds
 * HomeViewModel directly with a fake repository, without any UI.
 */
package com.alnofen.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.alnofen.app.data.Quote
import com.alnofen.app.data.QuoteRepository
import com.alnofen.app.data.WatchSymbol
import com.alnofen.app.data.dayPart
import com.alnofen.app.data.formatPrice
import com.alnofen.app.data.symbolOf
import com.alnofen.app.ui.home.HomeViewModel
import com.alnofen.app.ui.home.RowState
import com.google.firebase.firestore.FirebaseFirestore
import java.io.IOException
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import standin.StandInServer

class HomeTest : AppTest() {
    /**
     * Takes index 4 of the bar that is back places before the last, which the helper treats as the
     * close. For example, with 100 bars and back = 2 it reads bar 97.
     */
    private fun close(ticker: String, back: Int = 0) = StandInServer.bars(ticker, "15")!!.let { it[it.size - 1 - back][4] }
    private fun rowShows(id: String, text: String) = waitForTag("row:$id", text)
    /** Waits for one of the older closes that only the live stream sends (the quote fetch gives the last close). */
    private fun rowShowsALiveClose(id: String, ticker: String, decimals: Int) {
        // Takes the closes from 1 to 15 bars back and drops any that format the same as the latest
        // close, so a match cannot come from the quote fetch alone.
        val live = (1..15).map { formatPrice(close(ticker, it), decimals) }.filter { it != formatPrice(close(ticker), decimals) }
        val m = hasTestTag("row:$id") and live.map { hasText(it, substring = true) }.reduce { a, b -> a or b }
        until { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    }
    /**
     * Collects the ids of every node tagged row:, in tree order, with the prefix removed.
     */
    private fun rowIds() = rule.onAllNodes(androidx.compose.ui.test.SemanticsMatcher("row") {
        it.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.TestTag) { null }?.startsWith("row:") == true
    }).fetchSemanticsNodes().map { n -> n.config[androidx.compose.ui.semantics.SemanticsProperties.TestTag].removePrefix("row:") }
    /**
     * Runs the row's accessibility custom action with the given label directly, as a screen reader
     * would.
     */
    private fun customAction(id: String, label: String) = rule.onNodeWithTag("row:$id").fetchSemanticsNode()
        .config[androidx.compose.ui.semantics.SemanticsActions.CustomActions].first { it.label == label }.action()

    @Test
    fun rowsShowQuotesFromTheQuotesSiteAndBinanceDelayedForAGuest() {
        rowShows("futures:NQ1!", formatPrice(close("NQ1!"), 2))
        // A guest's futures row is marked delayed, and the crypto row must show a percent change.
        rule.onNodeWithTag("row:futures:NQ1!").assertTextContains("delayed", substring = true)
        rowShows("binance:BTCUSDT", "%")
    }

    @Test
    fun failedFetchKeepsTheLastPriceAsStale() = runBlocking {
        // The fake repository returns a fixed quote until fail is set and then throws; after the
        // second refresh, the row must be Failed and still hold the first quote.
        var fail = false
        val repo = object : QuoteRepository {
            override suspend fun quote(symbol: WatchSymbol): Quote =
                if (fail) throw IOException("down") else Quote(10.0, 9.0, emptyList(), true)
        }
        val vm = HomeViewModel(repo, listOf(symbolOf("futures:NQ1!")))
        vm.refresh()
        fail = true
        vm.refresh()
        assertEquals(RowState.Failed(Quote(10.0, 9.0, emptyList(), true)), vm.state.value.rows.single().state)
    }

    @Test
    fun cryptoTicksUpdateTheRowLive() {
        rowShowsALiveClose("binance:BTCUSDT", "BTCUSDT", 0)
    }

    @Test
    fun paidUserGetsLiveFuturesFromTheHub() {
        // The user is added to the paid set only for this test, and finally removes them even if a
        // wait fails, so other tests still see an unpaid user.
        StandInServer.paid += "u-ada"
        try {
            signIn()
            rowShowsALiveClose("futures:NQ1!", "NQ1!", 2)
            rule.waitUntil(8_000) { rule.onAllNodes(hasTestTag("data-note") and hasText("Live futures data.", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        } finally {
            StandInServer.paid -= "u-ada"
        }
    }

    @Test
    fun addSymbolFromTheSiteSearchAndRefuseADuplicate() {
        click("wl-add")
        rule.onNodeWithTag("wl-search").performTextInput("SOL")
        waitForText("Solana / U.S. Dollar")
        rule.onNode(hasText("Solana / U.S. Dollar", substring = true)).performClick()
        rowShows("coinbase:SOLUSD", formatPrice(close("SOLUSD"), 2))
        rule.onNodeWithTag("wl-search").performTextReplacement("NQ1")
        waitForText("Nasdaq-100 E-mini")
        // a symbol already in the list cannot be added again
        assertTrue(rule.onAllNodes(hasText("Nasdaq-100 E-mini", substring = true) and androidx.compose.ui.test.isNotEnabled()).fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun removeAndReorderRowsAreSaved() {
        rowShows("futures:NQ1!", "")
        // Move down swaps NQ1! with ES1!, and removing YM1! drops its row; the saved preferences
        // must show both changes.
        customAction("futures:NQ1!", "Move down")
        rule.waitForIdle()
        assertEquals(listOf("futures:ES1!", "futures:NQ1!"), rowIds().take(2))
        customAction("futures:YM1!", "Remove YM1!")
        rule.waitForIdle()
        assertTrue("futures:YM1!" !in rowIds())
        val saved = app.getSharedPreferences("tz_watchlists", 0).all.values.joinToString()
        assertTrue(saved.indexOf("futures:ES1!") < saved.indexOf("futures:NQ1!") && "futures:YM1!" !in saved)
    }

    @Test
    @Config(qualifiers = "w320dp-h891dp-xhdpi") // wider, the name dialog's text field keeps Compose busy under Robolectric
    fun createRenameSwitchAndDeleteListsOnTheDevice() {
        // This interaction finds the node with a set-text action each time it is used, so the same
        // value serves both the create dialog and the rename dialog.
        val field = rule.onNode(hasSetTextAction())
        rowShows("futures:NQ1!", "")
        click("wl-switch"); clickText("New watchlist")
        rule.onNode(hasText("Create") and hasClickAction()).assertIsNotEnabled()
        field.performTextInput("  Scalp  ")
        clickText("Create")
        waitForTag("wl-switch", "Scalp")
        click("wl-switch"); clickText("Rename current")
        field.performTextReplacement("Gold")
        clickText("Save")
        waitForTag("wl-switch", "Gold")
        click("wl-switch"); clickText("Watchlist")
        waitForTag("wl-switch", "Watchlist")
        rowShows("futures:NQ1!", "")
        // Deleting the current list, Watchlist, leaves Gold selected. With one list left, Delete
        // current is disabled, and the saved preferences contain exactly one "id" key.
        click("wl-switch"); clickText("Delete current"); clickText("Delete")
        waitForTag("wl-switch", "Gold")
        // the last list cannot be deleted
        click("wl-switch")
        rule.onNode(hasText("Delete current") and hasClickAction()).assertIsNotEnabled()
        assertEquals(1, app.getSharedPreferences("tz_watchlists", 0).all.values.joinToString().split("\"id\"").size - 1)
    }

    @Test
    fun signedInListsLiveInTheCloudAndFollowAPeer() {
        signIn()
        val col = FirebaseFirestore.getInstance().collection("students/u-ada/watchlists")
        // Once signed in, lists are stored in Firestore; waiting for the first document makes sure
        // a default list exists before the peer list is added.
        rule.waitUntil(5_000) { col.get().result.documents.isNotEmpty() }
        val peer = col.document("peer-list")
        rule.runOnUiThread { peer.set(mapOf("name" to "Peer", "items" to listOf("fx:EURUSD"))) }
        rule.runOnUiThread {
            // Setting the active preference from outside switches the app to the peer list, so
            // EURUSD must be the only row.
            FirebaseFirestore.getInstance().collection("students/u-ada/watchlistPrefs").document("active").set(mapOf("id" to "peer-list"))
        }
        rowShows("fx:EURUSD", "")
        assertEquals(listOf("fx:EURUSD"), rowIds())
        // the peer deletes every list, twice: each time a default list is seeded again
        repeat(2) {
            // Each round deletes every list document and expects a default list to be written
            // again; after both rounds, the default NQ1! row is back.
            rule.runOnUiThread { col.get().result.documents.forEach { col.document(it.id).delete() } }
            rule.waitUntil(5_000) { col.get().result.documents.isNotEmpty() }
        }
        rowShows("futures:NQ1!", "")
    }

    @Test
    fun tappingARowOpensChartsOnThatSymbol() {
        rowShows("futures:ES1!", formatPrice(close("ES1!"), 2))
        click("row:futures:ES1!")
        // The page receives the symbol with its futures: prefix, while the title shows only ES1!.
        rule.waitUntil(5_000) { page().sym == "futures:ES1!" }
        waitForTag("chart-title", "ES1!")
    }

    @Test
    fun productCardsOpenReplayOmegaLearnAndJournal() {
        // KRONOS opens the browser; OMEGA shows the MNQ chip; MENTIS opens the route with
        // continue; NEMESIS reaches the journal's sign-in prompt.
        click("product:KRONOS")
        assertEquals("https://site.example/replay.html", browsed())
        click("product:OMEGA"); waitFor(hasTestTag("chip:MNQ")); back()
        click("product:MENTIS"); waitFor(hasTestTag("continue")); tab("home")
        click("product:NEMESIS"); waitForText("Sign in to open your journal")
    }

    @Test
    fun greetingAndFuturesDataNote() {
        signIn()
        // The expected greeting word comes from dayPart of the current hour, so the check matches
        // the time of day the test runs at.
        val part = dayPart(LocalTime.now().hour).name.lowercase()
        waitForTag("greeting", "Good $part, Ada")
        waitForTag("data-note", "Sign the free data agreement")
    }
}
