/*
 * Hosts the whole app screen: one navigation controller, the shared view models, and the modal
 * sheets and dialogs that sit above every destination. When the signed-in user changes, one effect
 * points the per-user view models, the watchlists and the data-access state at that user, retrying
 * the access load while it is missing. A second effect keeps the chart web page signed in as the
 * same uid. A third turns push links into native navigation or browser visits. Sheet-open flags
 * and form state live here as MutableState and are handed down to destinations, so a destination
 * and the sheets drawn at this level share one value.
 */
package com.alnofen.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.alnofen.app.auth.AuthRepository
import com.alnofen.app.auth.ChartAuthLink
import com.alnofen.app.auth.TzUser
import com.alnofen.app.auth.silentGoogleIdToken
import com.alnofen.app.data.AccountPrefsSync
import com.alnofen.app.data.AppPrefs
import com.alnofen.app.data.AppUpdater
import com.alnofen.app.data.DataAccess
import com.alnofen.app.data.DataAccessRepository
import com.alnofen.app.data.PageQuoteRepository
import com.alnofen.app.data.Timeframe
import com.alnofen.app.data.jsString
import com.alnofen.app.data.watchStoreFor
import com.alnofen.app.push.PushTokens
import com.alnofen.app.ui.account.AccountActions
import com.alnofen.app.ui.account.AccountContent
import com.alnofen.app.ui.alerts.AlertsTopBar
import com.alnofen.app.ui.alerts.AlertsViewModel
import com.alnofen.app.ui.chart.ChartTopBarHost
import com.alnofen.app.ui.chart.ChartViewModel
import com.alnofen.app.ui.chart.ChartWeb
import com.alnofen.app.ui.common.TopNotes
import com.alnofen.app.ui.common.TopNotesHost
import com.alnofen.app.ui.common.UpdateBanner
import com.alnofen.app.ui.common.UpdateRequired
import com.alnofen.app.ui.home.AddSymbolContent
import com.alnofen.app.ui.home.HomeViewModel
import com.alnofen.app.ui.m4.AddTradeForm
import com.alnofen.app.ui.m4.BackTopBar
import com.alnofen.app.ui.m4.JournalViewModel
import com.alnofen.app.ui.m4.LearnViewModel
import com.alnofen.app.ui.m4.NewTrade
import com.alnofen.app.ui.m4.OmegaViewModel
import com.alnofen.app.ui.nav.HomeTopBar
import com.alnofen.app.ui.nav.MenuTopBar
import com.alnofen.app.ui.nav.Tab
import com.alnofen.app.ui.nav.TabTopBar
import com.alnofen.app.ui.nav.TzBottomBar
import com.alnofen.app.ui.trade.TradeActions
import com.alnofen.app.ui.trade.TradeViewModel
import androidx.compose.runtime.mutableLongStateOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.alnofen.app.data.HttpQuoteRepository
import com.alnofen.app.data.parseFind
import com.alnofen.app.data.symbolOf
import com.alnofen.app.ui.m4.OmegaActions
import com.alnofen.app.ui.m4.OmegaContent
import com.alnofen.app.ui.trade.TradeContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** The app shell: scaffold, bottom nav, navigation host, the shared view models and their sheets. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TzRoot(
    auth: AuthRepository,
    chartWeb: ChartWeb,
    pushLink: MutableStateFlow<String?> = MutableStateFlow(null),
    prefs: AppPrefs = AppPrefs(LocalContext.current),
    dark: Boolean = isSystemInDarkTheme(),
    updater: AppUpdater? = null,
) {
    // bottom-nav tabs are top-level destinations; Alerts, Omega and sign-in are extra routes
    val nav = rememberNavController()
    // Null before the graph has a current entry; every route-driven choice below (top bar, bottom
    // bar, full-screen chart) reads this value.
    val route = nav.currentBackStackEntryAsState().value?.destination?.route
    // Starts as null, so the first frames behave as signed out until the auth flow emits.
    val userState = auth.user.collectAsState(null)
    val user by userState
    val snack = remember { TopNotes() }
    val scope = rememberCoroutineScope()
    // Saveable, so an open account sheet stays open across configuration changes; the flatten flag
    // below is plain remember and resets.
    var accountOpen by rememberSaveable { mutableStateOf(false) }
    // Kept as a MutableState rather than only a delegate so the Trade destination can set it and
    // open the confirmation dialog drawn at the end of this function.
    val confirmFlattenState = remember { mutableStateOf(false) }
    var confirmFlatten by confirmFlattenState
    val context = LocalContext.current

    // Omega has no tab of its own, so the bottom bar highlights Charts while it is shown
    val tab = Tab.entries.firstOrNull { it.route == route }
    // Examples: route "omega" gives Tab.CHARTS; route "alerts" or "signin" gives null, and with
    // null the bottom bar is not drawn.
    val navTab = tab ?: if (route == OMEGA) Tab.CHARTS else null

    val learnVm: LearnViewModel = viewModel()
    val journalVm: JournalViewModel = viewModel()
    val omegaVm: OmegaViewModel = viewModel()
    val chartVm: ChartViewModel = viewModel()
    val tradeVm: TradeViewModel = viewModel()
    // The factory runs only when this owner has no HomeViewModel yet; later recompositions reuse
    // the existing instance and ignore the lambda.
    val homeVm: HomeViewModel = viewModel(factory = viewModelFactory {
        initializer {
            HomeViewModel(
                PageQuoteRepository(
                    HttpQuoteRepository(token = HomeIdTokenRef(DataAccessRepository())),
                    HomeChartJobRef(chartWeb),
                )
            )
        }
    })
    val alertsVm: AlertsViewModel = viewModel()
    val chartState by chartVm.state.collectAsState()
    val homeStateOf = homeVm.state.collectAsState()
    val homeState by homeStateOf
    val defaultTfState = prefs.defaultTf.collectAsState()
    val defaultTf by defaultTfState
    val themeMode by prefs.theme.collectAsState()
    val tradeOpenState = rememberSaveable { mutableStateOf(false) }
    var tradeOpen by tradeOpenState

    val addOpenState = rememberSaveable { mutableStateOf(false) }
    var addOpen by addOpenState

    // Filled by the user effect below; the Home tab and the account sheet both read it.
    val dataState = remember { mutableStateOf(DataAccess()) }
    var data by dataState
    val dataRepo = remember { DataAccessRepository() }

    val avatar = rememberAvatar(user)
    // push counts as "on" only while the app may post notifications
    val pushOnState = remember { mutableStateOf(PushTokens.canNotify(context)) }
    var pushOn by pushOnState
    // the add-trade sheet's form, its busy flag and its error
    val addTradeState = remember { mutableStateOf<NewTrade?>(null) }
    var addTrade by addTradeState
    var addBusy by remember { mutableStateOf(false) }
    val addErrorState = remember { mutableStateOf<String?>(null) }
    var addError by addErrorState
    // one silent re-sign-in attempt per signed-in uid
    var relinkTried by remember(user?.uid) { mutableStateOf(false) }
    // A granted permission also uploads the push token; a failed upload is dropped and pushOn
    // still reads true.
    val askPush = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        pushOn = granted
        if (granted) scope.launch { runCatching { PushTokens.sync(context) } }
    }

    // cloud sync of the account preferences; null when it cannot be created
    val acctPrefs = remember(prefs) { runCatching { AccountPrefsSync(prefs) }.getOrNull() }
    // Stops the sync when this composable leaves or when a new prefs instance replaces it.
    DisposableEffect(acctPrefs) { onDispose { acctPrefs?.stop() } }
    // A uid change cancels the running block (including any retry loop) and starts again for the
    // new user.
    LaunchedEffect(user?.uid) {
        runCatching { acctPrefs?.start(user?.uid) }
        // retarget the per-user view models
        alertsVm.setUser(user?.uid)
        learnVm.setUser(user?.uid)
        journalVm.setUser(user?.uid)
        // a signed-in user on a device that may notify re-registers the push token
        if (user != null && PushTokens.canNotify(context)) runCatching { PushTokens.sync(context) }

        // Home watchlists follow the signed-in user and remember the active list per uid
        val store = watchStoreFor(context)
        homeVm.bind(store, user != null, prefs.activeList(user?.uid)) { id -> prefs.setActiveList(user?.uid, id) }
        // Resets to a bare signed-in or signed-out value first, so the previous user's access is
        // not shown while the load runs.
        data = DataAccess(signedIn = user != null)
        // The load swallows cancellation, so an effect that a newer user replaced stops here
        // instead of writing its stale answer over the newer one.
        data = runCatching { dataRepo.load() }.getOrElse { DataAccess(signedIn = user != null) }.also { ensureActive() }
        // retry with a doubling delay (3 s up to 60 s) while a signed-in user still has no current access
        var delayMs = 3_000L
        // Worked waits: 3, 6, 12, 24, then 48 s; after 48 s the delay becomes 96 s, which exceeds
        // 60 s and ends the loop. That gives at most five retries over about 93 s, and it stops
        // sooner once current access arrives or the user signs out.
        while (user != null && data.current == null && delayMs <= 60_000L) {
            delay(delayMs)
            delayMs *= 2
            // A failed retry keeps the previous value instead of replacing it with a bare default.
            data = runCatching { dataRepo.load() }.getOrElse { data }.also { ensureActive() }
        }
    }

    // keep the chart page signed in as the same uid as the app
    LaunchedEffect(user?.uid, chartState.ready, chartState.pageUid) {
        // An empty pageUid means the page holds no user, so no sign-out call is sent.
        val u = user ?: run {
            // signed out natively: sign the already-loaded chart page out too
            if (chartState.ready && chartState.pageUid.isNotEmpty()) chartWeb.call("TZB.signOut()")
            return@LaunchedEffect
        }
        // Nothing to do until the page has loaded, or when it already holds this uid.
        if (!chartState.ready || chartState.pageUid == u.uid) return@LaunchedEffect
        var token = ChartAuthLink().customToken()
        // When no token is available, one silent recovery is tried. Only Google accounts re-sign
        // in without UI, then a new token is requested.
        if (token == null && !relinkTried) {
            relinkTried = true
            if (auth.isGoogle) {
                silentGoogleIdToken(context)?.let { idToken ->
                    val signedIn = runCatching { auth.signInGoogle(idToken) }.isSuccess
                    if (signedIn) token = ChartAuthLink().customToken()
                }
            }
            // Runs only on the single recovery attempt, so a later rerun for the same uid with no
            // token stays silent.
            if (token == null) snack.show("Sign in again to make the chart live on this phone.")
        }
        // The token goes through jsString before it is placed inside the script text.
        token?.let { chartWeb.call("TZB.signIn(${jsString(it)})") }
    }
    // Home's one-shot notes are shown, then consumed.
    LaunchedEffect(homeVm) { homeVm.notes.collect(NoteCollector(snack, homeVm)) }

    // single-top tab navigation that pops back to the start destination and keeps tab state
    val goTab: (Tab) -> Unit = { t ->
        nav.navigate(t.route) {
            popUpTo(nav.graph.findStartDestination().id) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
    }
    // In full-screen chart mode both the top and bottom bars are left out below.
    val chartFull = tab == Tab.CHARTS && chartState.fullscreen
    // Alerts are created on the chart page, so the Charts tab is selected before the page's alerts
    // call.
    val newAlert: () -> Unit = { goTab(Tab.CHARTS); chartWeb.call("TZB.alerts()") }

    // a link from a tapped push: a chart symbol opens natively, other paths open in the browser
    val link by pushLink.collectAsState()
    LaunchedEffect(link) {
        val l = link ?: return@LaunchedEffect
        // Cleared right away so that a later push with the same path still counts as a new value;
        // otherwise the StateFlow would drop it as equal.
        pushLink.value = null
        // The pattern is anchored at the start only, so "/charts.html?symbol=NASDAQ:AAPL&tf=5"
        // yields "NASDAQ:AAPL", with the match stopping at "&". A symbol longer than 40 allowed
        // characters, or one using another character, does not match and falls through to the
        // plain /charts case.
        val sym = Regex("^/charts(?:\\.html)?\\?symbol=([A-Za-z0-9_:!.\\-]{1,40})").find(l)?.groupValues?.get(1)
        when {
            // The matched text serves as both the id and the display name.
            sym != null -> { chartVm.openSymbol(sym, sym, null); goTab(Tab.CHARTS) }
            // Any other /charts path just switches to the Charts tab without choosing a symbol.
            l.startsWith("/charts") -> goTab(Tab.CHARTS)
            else -> runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example$l"))) }
        }
    }

    // opens a site path in the browser; failures are ignored
    val openWeb: (String) -> Unit = { path -> runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example$path"))) } }

    // Each destination decides its own top bar and whether the bottom bar is drawn.
    Scaffold(
        topBar = {
            when (tab) {
                Tab.HOME -> HomeTopBar(avatar, { accountOpen = true }, { nav.navigate(ALERTS) })
                // Returns the user to Home from the chart bar; nothing is drawn in full-screen
                // mode.
                Tab.CHARTS -> if (!chartFull) ChartTopBarHost(chartWeb, chartVm, { goTab(Tab.HOME) }, prefs)
                Tab.TRADE -> MenuTopBar("Trade", avatar, { accountOpen = true }, { nav.navigate(ALERTS) })
                Tab.LEARN -> MenuTopBar("Mentis", avatar, { accountOpen = true }, { nav.navigate(ALERTS) })
                Tab.JOURNAL -> MenuTopBar("Nemesis", avatar, { accountOpen = true }, { nav.navigate(ALERTS) })
                // Routes outside the tabs pick their bar by route; any other route draws no top
                // bar.
                null -> when (route) {
                    ALERTS -> AlertsTopBar({ nav.popBackStack() }, newAlert)
                    OMEGA -> BackTopBar("Omega", { nav.popBackStack() }, { nav.navigate(ALERTS) })
                    else -> Unit
                }
                else -> TabTopBar(tab.label)
            }
        },
        bottomBar = { if (navTab != null && !chartFull) TzBottomBar(navTab, goTab) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        Box(Modifier.padding(pad)) {
            // Home is the start destination, and goTab pops back to it.
            NavHost(nav, startDestination = Tab.HOME.route) {
                composable(Tab.HOME.route) {
                    // HomeTabContent builds the destination body, which is then run with this
                    // destination's scope and back-stack entry; the add-symbol flag is the same
                    // state read by the sheet below.
                    HomeTabContent(chartWeb, dark, chartVm, snack, homeVm, addOpenState, openWeb, nav, goTab, userState, dataState)(this, it)
                }
                composable(Tab.CHARTS.route) {
                    // Gets the trade sheet flag and the collected Home and default-timeframe
                    // states as State objects, so the destination reads the latest values.
                    ChartTabContent(chartWeb, chartVm, dark, snack, tradeOpenState, tradeVm, homeStateOf, defaultTfState)(this, it)
                }
                // The flatten flag is shared so this destination can open the dialog drawn at the
                // end of TzRoot.
                composable(Tab.TRADE.route, content = tradeChartsDestination(tradeVm, chartWeb, chartVm, snack, dark, goTab, confirmFlattenState))
                composable(Tab.LEARN.route) { LearnRouteContent(learnVm, openWeb, nav)(this, it) }
                // The journal destination opens the add-trade sheet by writing addTradeState and
                // can reset its error.
                composable(Tab.JOURNAL.route) { JournalRouteContent(journalVm, nav, openWeb, addErrorState, addTradeState)(this, it) }
                composable(OMEGA) { OmegaRoute(omegaVm, nav, scope, chartVm, goTab) }
                // The route closes itself by popping the back stack when sign-in finishes.
                composable(SIGN_IN) { SignInRoute(auth) { nav.popBackStack() } }
                // Also gets the permission launcher and pushOnState so it can request
                // notifications and show the current setting.
                composable(ALERTS) { AlertsDestination(alertsVm, scope, snack, newAlert, askPush, context, nav, pushOnState)(this, it) }
            }
            // Placed after the NavHost in the same Box, so the update banner and notes are drawn
            // on top of the destination content.
            Column {
                updater?.let { u ->
                    val us by u.state.collectAsState()
                    // Dismissal is handled by AppUpdateDismiss, built around the same updater.
                    UpdateBanner(us, { scope.launch { u.update() } }, AppUpdateDismiss(u))
                }
                TopNotesHost(snack)
            }
        }
    }

    // a required update blocks the app until it is installed
    updater?.let { u ->
        val us by u.state.collectAsState()
        // Drawn outside the Scaffold and after it, so it sits above everything else on screen.
        UpdateRequired(us, { scope.launch { u.update() } })
    }

    // account sheet
    if (accountOpen) {
        ModalBottomSheet(
            onDismissRequest = { accountOpen = false },
            containerColor = MaterialTheme.colorScheme.surface,
        ) {
            // Each action that leaves the sheet closes it first, so the sheet does not stay open
            // behind the next screen.
            AccountContent(
                user,
                avatar,
                auth.available,
                themeMode,
                defaultTf,
                pushOn,
                data,
                AccountActions(
                    onSignIn = { accountOpen = false; nav.navigate(SIGN_IN) },
                    // this phone's push token is forgotten while the user is still signed in, then the user signs out
                    onSignOut = { accountOpen = false; scope.launch { PushTokens.forget(context); auth.signOut() } },
                    onTheme = prefs::setTheme,
                    onTf = { t -> prefs.setDefaultTf(t) },
                    onNotifications = {
                        if (!pushOn && Build.VERSION.SDK_INT >= 33) {
                            // Android 13 and above need the runtime notification permission; the
                            // launcher's result updates pushOn.
                            askPush.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            // already granted (or below Android 13): open this app's notification settings
                            context.startActivity(
                                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                            )
                        }
                    },
                    onAgreement = { accountOpen = false; openWeb("/charts.html") },
                    onHelp = { accountOpen = false; openWeb("/contact.html") },
                ),
            )
        }
    }

    // order panel sheet
    if (tradeOpen) {
        // Trade state is collected only while the sheet is open.
        val ts by tradeVm.state.collectAsState()
        ModalBottomSheet(
            onDismissRequest = { tradeOpen = false },
            containerColor = MaterialTheme.colorScheme.surface,
        ) {
            // A buy, sell, scalp or DOM call that returns null sends nothing to the page, so an
            // incomplete order never reaches the chart.
            TradeContent(
                ts,
                TradeActions(
                    TradeOrderTypeRef(tradeVm), TradePriceTextRef(tradeVm), TradeStepPriceRef(tradeVm),
                    TradeStepQtyRef(tradeVm), TradeStepBracketRef(tradeVm),
                    { tradeVm.orderCall("buy")?.let(chartWeb::call) },
                    { tradeVm.orderCall("sell")?.let(chartWeb::call) },
                    // flatten asks for confirmation first
                    { confirmFlatten = true },
                    { chartWeb.call("TZB.paperOn()") },
                    { tkr -> chartWeb.call("TZB.close(" + jsString(tkr) + ")") },
                    { id -> chartWeb.call("TZB.cancel($id)") },
                    { tradeOpen = false; goTab(Tab.CHARTS); chartWeb.call("TZB.search()") },
                    TradeTabRef(tradeVm),
                    { tradeVm.scalpCall("buy")?.let(chartWeb::call) },
                    { tradeVm.scalpCall("sell")?.let(chartWeb::call) },
                    { side, price -> tradeVm.domCall(side, price)?.let(chartWeb::call) },
                ),
            )
        }
    }

    // add a symbol to the active Home watchlist
    if (addOpen) {
        // Writes through homeVm only; the sheet itself keeps no list.
        ModalBottomSheet(
            onDismissRequest = { addOpen = false },
            containerColor = MaterialTheme.colorScheme.surface,
        ) {
            // Search runs the page's find job and parses what comes back; a null page answer gives
            // null results.
            AddSymbolContent(
                listName = homeState.active?.name ?: "Watchlist",
                inList = homeState.items.toSet(),
                onAdd = homeVm::add,
                search = { q -> chartWeb.job("find", q)?.let(::parseFind) },
            )
        }
    }

    // the add-trade sheet; it cannot be dismissed while a save is in flight
    addTrade?.let { f ->
        ModalBottomSheet(
            onDismissRequest = { if (!addBusy) addTrade = null },
            containerColor = MaterialTheme.colorScheme.surface,
        ) {
            // Editing the form replaces it and clears any shown error.
            AddTradeForm(
                f, addBusy, addError,
                { addTrade = it; addError = null },
                {
                    // f is the form as drawn in this composition, so the saved trade is what the
                    // user last saw.
                    val err = f.error
                    // A validation error is shown and nothing is sent to the journal.
                    if (err != null) addError = err else {
                        // The busy flag also blocks dismissal until the journal calls back; a null
                        // error closes the sheet and shows a note.
                        addBusy = true; journalVm.add(f) { e ->
                            addBusy = false
                            if (e == null) { addTrade = null; scope.launch { snack.show("Trade added") } }
                            else addError = e
                        }
                    }
                },
                { addTrade = null; openWeb("/trade-journal.html") },
            )
        }
    }

    // flatten closes every position, so it asks first
    if (confirmFlatten) {
        AlertDialog(
            onDismissRequest = { confirmFlatten = false },
            confirmButton = {
                TextButton(onClick = { confirmFlatten = false; chartWeb.call("TZB.flatten()") }) {
                    // Red marks the destructive action.
                    Text("Flatten", color = Color(0xFFEF5350))
                }
            },
            dismissButton = { TextButton(onClick = { confirmFlatten = false }) { Text("Cancel") } },
            title = { Text("Close all positions?") },
            text = { Text("This market-closes every open Acme position on the chart.") },
        )
    }
}

// routes outside the bottom-nav tabs (the tabs use Tab.route)
private const val OMEGA = "omega"
/**
 * Used as a route key by the NavHost and by navigate calls.
 */
private const val SIGN_IN = "signin"
/**
 * The Alerts top bar is chosen by this route.
 */
private const val ALERTS = "alerts"

/** Omega: the gamma levels of the chosen market, refreshed while the route is shown. */
@Composable
private fun OmegaRoute(
    omegaVm: OmegaViewModel,
    nav: NavHostController,
    scope: CoroutineScope,
    chartVm: ChartViewModel,
    goTab: (Tab) -> Unit,
) {
    // The content redraws on each state emission while this route is composed.
    val st by omegaVm.state.collectAsState()
    val owner = LocalLifecycleOwner.current
    // The view model starts while the route is started and stops when it leaves.
    DisposableEffect(owner) {
        // Start and stop follow the destination's own lifecycle, so refreshing pauses while the
        // route is in the back stack or the app is in the background.
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_START) omegaVm.start() else if (e == Lifecycle.Event.ON_STOP) omegaVm.stop()
        }
        // Lifecycle brings a new observer up to the owner's current state, so an owner that is
        // already started triggers start() right here.
        owner.lifecycle.addObserver(observer)
        // The returned value is the effect's disposal, built from the owner, the observer and the
        // view model.
        OmegaObserverDisposable(owner, observer, omegaVm)
    }
    // A clock held in state, so content that reads it redraws as it advances.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on Unit, so tickNow runs once and is cancelled when the route leaves composition.
    LaunchedEffect(Unit) { tickNow(now) }
    OmegaContent(
        st, now.longValue,
        OmegaActions(
            onMarket = OmegaSelectFunction(omegaVm),
            onSignIn = { nav.navigate(SIGN_IN) },
            onRetry = { scope.launch { refreshOmega(omegaVm) } },
            onChart = { val id = "futures:${st.market.fut}1!"; chartVm.openSymbol(id, symbolOf(id).chartTicker, null); goTab(Tab.CHARTS) },
        ),
    )
}
