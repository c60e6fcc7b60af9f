/*
 * Drives the journal and learn tabs through Compose semantics and checks what they show against
 * Firestore documents that the tests write or read. Journal tests seed trades dated in the current
 * month, step between months, fill in the add-trade form and follow its link to the site. Learn
 * tests seed chapters and completed lessons and check which lesson the continue card offers. Data
 * written after a tab is open shows up later, so the tests wait for the expected node rather than
 * reading the screen once.
 */
package com.alnofen.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextReplacement
import com.alnofen.app.data.formatUsd
import com.google.firebase.firestore.FirebaseFirestore
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class JournalLearnTest : AppTest() {
    private val db get() = FirebaseFirestore.getInstance()
    /**
     * Captured once per test instance; the seeded trade dates and every expected month name are
     * derived from it.
     */
    private val today = LocalDate.now()
    /**
     * Matches the tag "stat:<label>" and the description "<label>, <value>" together, so
     * stat("Trades", "2") needs a node described as "Trades, 2".
     */
    private fun stat(label: String, value: String) =
        waitFor(androidx.compose.ui.test.hasTestTag("stat:$label") and androidx.compose.ui.test.hasContentDescription("$label, $value"))
    /**
     * Finds an editable node whose text matches the label, so a field can only be found this way
     * while its label is part of its text.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun signedInUserSeesTheMonthStatsAndRecentTrades() {
        signIn()
        rule.runOnUiThread {
            val col = db.collection("students/u-ada/journal")
            // Both trades are dated the first of the current month, the month the journal opens
            // on. Their net is 120 + (-20) = 100 across 2 trades, which is what the two stat
            // checks below expect.
            col.document("t1").set(mapOf("date" to today.withDayOfMonth(1).toString(), "instrument" to "NQ", "pnl" to 120.0))
            col.document("t2").set(mapOf("date" to today.withDayOfMonth(1).toString(), "instrument" to "ES", "pnl" to -20.0))
        }
        tab("journal")
        // The expected text is built with formatUsd, so the assertion follows whatever currency
        // format the app itself uses.
        stat("Net P&L", formatUsd(100.0))
        stat("Trades", "2")
        waitForText("ES")
    }

    @Test
    fun stepToThePreviousAndNextMonth() {
        signIn(); tab("journal")
        waitForTag("month", today.month.getDisplayName(TextStyle.FULL, Locale.US))
        // On the current month the next button is disabled, so the journal cannot step into future
        // months.
        rule.onNodeWithTag("next").assertIsNotEnabled()
        click("prev")
        // YearMonth.minusMonths rolls January back to December of the previous year, so the
        // expected name stays right at a year boundary.
        waitForTag("month", YearMonth.from(today).minusMonths(1).month.getDisplayName(TextStyle.FULL, Locale.US))
        rule.onNodeWithTag("next").assertIsEnabled()
        click("next")
        waitForTag("month", today.month.getDisplayName(TextStyle.FULL, Locale.US))
    }

    @Test
    fun addATradeShowsFormErrorsThenSavesIt() {
        signIn(); tab("journal")
        click("fab")
        waitForText("Add a trade")
        // Clearing the instrument is what makes the form invalid; Save must then show the error
        // and write nothing.
        field("Instrument").performTextReplacement("")
        clickText("Save trade")
        waitForText("Instrument and a date (YYYY-MM-DD) are required.")
        // The collection is read straight after the error appears; no document may have been
        // written.
        assertEquals(0, db.collection("students/u-ada/journal").get().result.documents.size)
        field("Instrument").performTextReplacement("NQ")
        field("Entry").performTextReplacement("21000")
        field("Exit").performTextReplacement("21010")
        clickText("Save trade")
        // Polls until exactly one entry exists, because the save finishes asynchronously.
        until { db.collection("students/u-ada/journal").get().result.documents.size == 1 }
        rule.onNode(hasText("Add a trade")).assertDoesNotExist()
        // Firestore hands back whole numbers as Long, so the expected counter is 1L and not 1.
        assertEquals(1L, db.collection("students").document("u-ada").get().result.get("journalEntryCount"))
        stat("Trades", "1")
    }

    @Test
    fun fullJournalOpensOnTheSite() {
        signIn(); tab("journal")
        click("fab"); waitForText("Open full form")
        clickText("Open full form")
        assertEquals("https://site.example/trade-journal.html", browsed())
    }

    @Test
    fun signedOutJournalOffersSignIn() {
        tab("journal")
        clickText("Sign in")
        waitForText("Welcome back")
    }

    @Test
    fun learnShowsTheSeedChaptersAndTheUsersProgress() {
        tab("learn")
        waitForText("Core curriculum")
        waitForText("How futures markets work")
        signIn()
        // With lesson "01-0" recorded as complete, the continue card is expected to switch its
        // kicker and offer Lesson 2.
        rule.runOnUiThread { db.collection("students").document("u-ada").set(mapOf("completedLessons" to listOf("01-0"))) }
        waitForTag("kicker", "Continue where you left off")
        waitForText("Lesson 2 · Ticks and point value")
    }

    @Test
    fun cloudChaptersGoInNumberOrder() {
        // Chapters "10" and "2" are written in that order. The expected "Lesson 2 · B2" shows
        // chapter 2 is picked first, so ids are ordered as numbers; string order would put "10"
        // first.
        for (n in listOf("10", "2")) db.collection("chapters").document(n).set(mapOf("title" to "Chapter $n", "lessons" to listOf(mapOf("title" to "A$n"), mapOf("title" to "B$n"))))
        // Marks lesson "2-0" complete, so the next lesson offered is the chapter's second one, B2.
        db.collection("students").document("u-ada").set(mapOf("completedLessons" to listOf("2-0")))
        tab("learn")
        signIn()
        waitForText("Lesson 2 · B2")
    }

    @Test
    fun openingAChapterGoesToItsPage() {
        tab("learn")
        // The row for chapter 02 opens the chapter page with ch=02 in its query.
        click("row:02")
        assertEquals("https://site.example/chapter.html?ch=02", browsed())
    }

    @Test
    fun signedOutLearnOffersSignIn() {
        tab("learn")
        click("continue")
        waitForText("Welcome back")
    }
}
