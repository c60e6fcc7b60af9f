package com.alnofen.app.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.alnofen.app.data.HttpQuoteRepository
import com.alnofen.app.data.LiveFeed
import com.alnofen.app.data.MAX_LISTS
import com.alnofen.app.data.Quote
import com.alnofen.app.data.QuoteRepository
import com.alnofen.app.data.DEFAULT_WATCHLIST
import com.alnofen.app.data.WatchEdit
import com.alnofen.app.data.WatchStore
import com.alnofen.app.data.WatchSymbol
import com.alnofen.app.data.Watchlist
import com.alnofen.app.data.isSection
import com.alnofen.app.data.newListId
import com.alnofen.app.data.symbolOf

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * The home screen: multiple watchlists plus the rows of the active list.
 * Prices persist across list switches: rows are reused by symbol id, so a
 * symbol that is already shown is not re-fetched when the active list changes.
 *
 * Freshness: `start()` runs a background poller that fetches every row, and
 * `refreshSoon()` fetches only rows still loading. A failed row keeps the last
 * good quote as its stale price.
 */
class HomeViewModel(
    internal val repo: QuoteRepository = HttpQuoteRepository(),
    initial: List<WatchSymbol> = DEFAULT_WATCHLIST,
    private val pollMs: Long = POLL_MS,
) : ViewModel() {

    internal val _state = MutableStateFlow(
        HomeUiState(rows = initial.map { WatchRow(it, RowState.Loading) }),
    )
    val state: StateFlow<HomeUiState> = _state.asStateFlow()

    // Quiet, one-shot editor feedback (edit notices and limits).
    // Consume once shown so it never replays across navigation/recomposition.
    internal val _notes = MutableStateFlow<String?>(null)
    val notes: StateFlow<String?> = _notes.asStateFlow()
    fun consumeNote() { _notes.value = null }

    private var store: WatchStore? = null
    private var bindJob: Job? = null
    private var liveJob: Job? = null

    /** Latest live price per symbol id, applied to a row when its quote next lands,
     *  so a tick that arrives while the row is still loading is not lost. */
    internal val liveLast = HashMap<String, Double>()
    internal var seeding = false
    private var activePref: (String) -> Unit = {}
    private var poller: Job? = null
    private var refreshJob: Job? = null
    internal var pendingRemote: String? = null

    fun bind(s: WatchStore, signedIn: Boolean, preferred: String?, onActive: (String) -> Unit) {
        store = s
        activePref = onActive
        seeding = false
        // Only one store collector lives at a time, and it always follows the latest bind.
        bindJob?.cancel()
        // Start from an empty tab bar on the preferred list until the store delivers the saved lists.
        _state.update {
            it.copy(
                lists = emptyList(),
                activeId = preferred ?: "",
                busy = false,
                signedIn = signedIn,
            )
        }
        // Follow the store's saved lists and its active id, seeding a default list when there is none.
        bindJob = viewModelScope.launch { HomeViewModelBind(s, this@HomeViewModel).run(this) }
    }


    /** Mount an active list's rows, reusing the rows already held so their
     *  prices stay visible. Persistence stays upstream. */
    internal fun HomeUiState.withItems(items: List<String>): HomeUiState {
        // Section entries get no row, and a repeated id gets one row. The full item list, sections
        // included, is kept in items.
        val ids = items.filter { !isSection(it) }.distinct()
        val byId = rows.associateBy { it.symbol.id }
        // For example, switching from [A, B] to [B, C] keeps B's state, starts C as Loading and
        // drops A.
        return copy(rows = ids.map { byId[it] ?: WatchRow(symbolOf(it), RowState.Loading) }, items = items)
    }

    // ── Tab bar ──────────────────────────────────────────────────────────────

    internal fun refreshSoon() {
        // Without a running poller nothing is fetched, so rows mounted after stop() stay Loading
        // until start() is called again.
        if (poller == null || poller?.isActive != true) return
        // A refresh already in flight is not doubled. Rows that turned Loading after it took its
        // snapshot wait for the next call or the next poll.
        if (refreshJob?.isActive == true) return
        refreshJob = viewModelScope.launch {
            refresh(onlyLoading = true)
        }
    }

    fun select(id: String) {
        val list = _state.value.lists.firstOrNull { it.id == id } ?: return
        _state.update { it.copy(activeId = id).withItems(list.items) }
        markActive(id)
        refreshSoon()
    }

    private fun markActive(id: String) {
        activePref(id)
        store?.let { s -> viewModelScope.launch { HomeViewModelMarkActive(s, id).run() } }
    }

    // ── Editing the active list ──────────────────────────────────────────────

    /** A peer phone edited the list: follow its active tab (local edits use select). */
    fun onRemoteActive(id: String?) {
        val list = _state.value.lists.firstOrNull { it.id == id } ?: return
        if (list.id == _state.value.activeId) return       // already on it (echo)
        _state.update { it.copy(activeId = list.id).withItems(list.items) }
        // Only the local preference is updated. The store is not written back.
        activePref(list.id)
        refreshSoon()
    }

    // Apply an edit to the active list optimistically, then persist it;
    // a rejected or no-op edit changes nothing.
    private fun edit(next: Watchlist.() -> Watchlist?) {
        val cur = _state.value.active ?: return
        val list = cur.next() ?: return
        // An equal list is a no-op, with no state update, no save and no refresh.
        if (list == cur) return
        _state.update {
            it.copy(
                lists = it.lists.map { l -> if (l.id == list.id) list else l },
            ).withItems(list.items)
        }
        save(list)
        refreshSoon()
    }

    private fun save(list: Watchlist) {
        store?.let { s -> viewModelScope.launch { SaveWatchlist(s, list, this@HomeViewModel)() } }
    }

    fun add(id: String) = edit {
        when (val r = WatchEdit.add(this, id)) {
            is WatchEdit.Result.Ok -> {
                _notes.value = "${symbolOf(id).chartTicker} added to $name."
                r.list
            }
            is WatchEdit.Result.No -> { _notes.value = r.why; null }
        }
    }

    fun remove(id: String) = edit { WatchEdit.remove(this, id) }

    /** Reorder the active list locally without saving; commitOrder() persists it. */
    fun moveLocal(id: String, over: String) {
        val cur = _state.value.active ?: return
        val list = WatchEdit.move(cur, id, over)
        // Not saved here. commitOrder() persists the active list as it stands.
        if (list != cur) _state.update { it.copy(lists = it.lists.map { l ->
            if (l.id == list.id) list else l }).withItems(list.items) }
    }

    /** Publish the reordered active list. */
    fun commitOrder() {
        _state.value.active?.let { save(it) }
    }

    fun create(name: String) {
        val u = _state.value
        if (u.lists.size >= MAX_LISTS) { _notes.value = "You can have up to 20 lists."; return }
        // A name that is empty after cleaning becomes "Watchlist".
        val next = Watchlist(newListId(), WatchEdit.cleanName(name).ifEmpty { "Watchlist" }, emptyList())
        _state.update { current ->
            current.copy(lists = (current.lists + next).sortedBy { it.name.lowercase() }, activeId = next.id).withItems(next.items)
        }
        markActive(next.id)
        save(next)
    }

    fun rename(name: String) = edit { WatchEdit.rename(this, name) }

    fun deleteActive() {
        val u = _state.value
        val cur = u.active ?: return
        // The guard ensures rest is never empty, so rest.first() is safe below.
        if (u.lists.size <= 1) { _notes.value = "Keep at least one list."; return }
        val rest = u.lists.filterNot { it.id == cur.id }
        _state.update { it.copy(lists = rest, activeId = rest.first().id).withItems(rest.first().items) }
        markActive(rest.first().id)
        store?.let { s -> viewModelScope.launch { HomeViewModelDeleteActive(s, cur, this@HomeViewModel).run() } }
    }

    // ── Price feed ───────────────────────────────────────────────────────────

    /** Background poll of every row until stop(). */
    fun start() {
        if (poller?.isActive == true) return
        poller = viewModelScope.launch {
            while (isActive) {
                // The first refresh runs immediately, and later ones follow every pollMs (25 s by
                // default).
                refresh(onlyLoading = false)
                delay(pollMs)
            }
        }
    }

    fun stop() {
        poller?.cancel(); poller = null
        liveJob?.cancel(); liveJob = null
        // Clearing this prevents a tick from an earlier session from overriding later fetched
        // quotes.
        liveLast.clear()
        _state.update { it.copy(dirty = false) }
    }

    /** Overlay live tickers on the rows. With futures live every row is eligible; else only crypto. */
    fun startLive(feed: LiveFeed, futuresLive: Boolean) {
        liveJob?.cancel()
        liveJob = viewModelScope.launch {
            // One collector per distinct id set.
            snapshotIds().collectLatest { ids -> StartLiveBlock(futuresLive, this@HomeViewModel, feed)(ids) }
        }
    }

    private fun snapshotIds(): Flow<Set<String>> =
        SnapshotIdsFlow(_state).distinctUntilChanged()

    /** Live last price for a row only. Update the row in place (other quote
     *  fields untouched) and mark it realtime. */
    fun onLive(id: String, price: Double) {
        // Recorded even when the row is not Ready yet, so the next fetched quote for this id picks
        // it up.
        liveLast[id] = price
        _state.update { u ->
            u.copy(rows = u.rows.map { r ->
                val q = (r.state as? RowState.Ready)?.quote
                // Only Ready rows change. A tick with the same price on an already realtime row
                // leaves the row as it is.
                if (r.symbol.id == id && q != null && (q.last != price || !q.realtime))
                    r.copy(state = RowState.Ready(q.copy(last = price, realtime = true)))
                else r
            })
        }
    }

    /** Fetch fresh prices with bounded concurrency and return when all attempts finish. */
    suspend fun refresh(onlyLoading: Boolean = false) {
        // The permit count is per call, so at most four fetches run at once within one refresh. A
        // poll and a refreshSoon running together can make up to eight.
        val sem = Semaphore(4)
        // Targets are snapshotted here. A row removed meanwhile is skipped by the id match when
        // its result lands, and rows added later are not fetched by this call.
        val targets = _state.value.rows
            .filter { !onlyLoading || it.state == RowState.Loading }
            .map { it.symbol }
        targets.map { sym ->
            viewModelScope.launch { RefreshSymbolJob(sem, this@HomeViewModel, sym)() }
        }.forEach { it.join() }
    }

    /** The row's current quote, or the stale one a failed row kept. */
    internal fun lastGood(sym: WatchSymbol): Quote? =
        when (val r = _state.value.rows.firstOrNull { it.symbol.id == sym.id }?.state) {
            is RowState.Ready -> r.quote
            is RowState.Failed -> r.stale
            else -> null
        }

    companion object {
        const val POLL_MS = 25_000L
    }
}
