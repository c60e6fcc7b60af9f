package com.alnofen.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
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
import com.alnofen.app.ui.home.HomeUiState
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

private fun homeStateOf(state: State<HomeUiState>): HomeUiState = state.value

// Starts the home feed while the owner is started and stops it when the owner stops or the effect leaves.
internal fun DisposableEffectScope.observeHomeLifecycle(
    owner: LifecycleOwner,
    vm: HomeViewModel,
    feed: LiveFeed,
    wantLive: Boolean,
): DisposableEffectResult {
    val obs = LifecycleEventObserver { _, e ->
        if (e == Lifecycle.Event.ON_START) {
            // Runs again on every ON_START, so a restart after ON_STOP resumes both.
            vm.start()
            vm.startLive(feed, wantLive)
        } else if (e == Lifecycle.Event.ON_STOP) {
            vm.stop()
        }
    }
    // addObserver replays events up to the owner's current state, so an owner that is already
    // started gets ON_START at once and the feed begins without waiting.
    owner.lifecycle.addObserver(obs)
    return onDispose {
        owner.lifecycle.removeObserver(obs)
        // Stop here too, because leaving composition while the owner is still started fires no
        // ON_STOP.
        vm.stop()
    }
}
