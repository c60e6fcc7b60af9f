package com.alnofen.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.alnofen.app.auth.TzUser
import com.alnofen.app.data.DataAccess
import com.alnofen.app.data.DataAccessRepository
import com.alnofen.app.data.LiveFeed
import com.alnofen.app.data.WatchSymbol
import com.alnofen.app.data.dayPart
import com.alnofen.app.data.homeDataNote
import com.alnofen.app.data.isFuturesMarketOpen
import com.alnofen.app.data.liveWanted
import com.alnofen.app.ui.home.HomeContent
import com.alnofen.app.ui.home.HomeViewModel
import com.alnofen.app.ui.home.Product
import com.alnofen.app.ui.home.RowState
import com.alnofen.app.ui.home.WatchActions
import java.time.Instant
import java.time.LocalTime

/**
 * Home screen route: collects the home state, runs the live feed while the screen is in the
 * foreground and wires the watch-list actions into [HomeContent].
 */
@Composable
fun HomeRoute(
    user: TzUser?,
    vm: HomeViewModel,
    data: DataAccess,
    onAdd: () -> Unit,
    onProduct: (Product) -> Unit,
    onSymbol: (WatchSymbol, Double?) -> Unit,
) {
    val state by vm.state.collectAsState()
    val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    // Remembered so that recomposition keeps one token source and one feed across start and stop.
    val token = remember { DataAccessRepository() }
    val feed = remember {
        LiveFeed(tokenProvider = { token.idToken(it) })
    }
    val wantLive = liveWanted(data)
    // The poller and the live feed run while the screen is started; futures go live only when
    // live data is wanted, and a change of wantLive while visible restarts them at once.
    DisposableEffect(lifecycleOwner, wantLive) { observeHomeLifecycle(lifecycleOwner, vm, feed, wantLive) }

    HomeContent(
        state = state,
        firstName = user?.displayName?.substringBefore(' ')?.takeIf { it.isNotBlank() },
        dayPart = dayPart(LocalTime.now().hour),
        futuresMarketOpen = isFuturesMarketOpen(Instant.now()),
        onProductSelect = onProduct,
        // Passes the row's day change from its live or stale quote, or null when there is none.
        onSymbolClick = { id ->
            val row = state.row(id)
            val quote = when (val rowState = row?.state) {
                is RowState.Ready -> rowState.quote
                is RowState.Failed -> rowState.stale
                else -> null
            }
            if (row != null) {
                // A click whose id has no row does nothing.
                onSymbol(row.symbol, quote?.changePct)
            }
        },
        actions = WatchActions(
            onAdd = onAdd,
            onRemove = vm::remove,
            onMove = vm::moveLocal,
            onMoveEnd = vm::commitOrder,
            onSelect = vm::select,
            onCreate = vm::create,
            onRename = vm::rename,
            onDelete = vm::deleteActive,
        ),
        dataNote = homeDataNote(
            signedIn = user != null,
            d = data,
            streaming = state.live,
        ),
    )
}
