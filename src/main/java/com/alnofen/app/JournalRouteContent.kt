/*
 * Renders the trade journal screen for a navigation route from the journal view model's state and
 * month flows, wiring user actions back to that view model, the navigation controller, the web
 * opener and two state holders supplied by the caller.
 */
package com.alnofen.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.alnofen.app.ui.m4.JournalActions
import com.alnofen.app.ui.m4.JournalContent
import com.alnofen.app.ui.m4.JournalViewModel
import com.alnofen.app.ui.m4.NewTrade
import java.time.LocalDate

/** journal route content. */
internal class JournalRouteContent(
    private val journalVm: JournalViewModel,
    private val nav: NavHostController,
    private val openWeb: (String) -> Unit,
    private val addError: MutableState<String?>,
    private val addTrade: MutableState<NewTrade?>,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
    ) {
        // collectAsState recomposes this content whenever either flow emits a new value.
        val jst by journalVm.state.collectAsState()
        val jmon by journalVm.month.collectAsState()
        // Today's date is read again on each recomposition; onAdd clears any earlier error before
        // placing a fresh NewTrade in addTrade.
        JournalContent(
            jst,
            jmon,
            LocalDate.now(),
            JournalActions(
                onMonth = journalVm::shiftMonth,
                onAdd = {
                    addError.value = null
                    addTrade.value = NewTrade()
                },
                onSignIn = { nav.navigate("signin") },
                onWeb = { openWeb("/trade-journal.html") },
            ),
        )
    }
}
