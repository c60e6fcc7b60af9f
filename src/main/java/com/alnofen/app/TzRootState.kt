/*
 * Gives the root composable one-line accessors that read or assign the value of Compose State and
 * MutableState holders, so reads made during composition subscribe to changes and writes trigger
 * recomposition. Two callbacks start coroutine work: onUpdateRequested launches the updater run,
 * and onPushResult stores the permission outcome and then launches a push sync only on success.
 * Two suspend wrappers forward token and chart-job requests to the repository and ChartWeb. The
 * functions keep no state of their own; each holder is created and owned by the caller.
 */
package com.alnofen.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import com.alnofen.app.auth.TzUser
import com.alnofen.app.data.AppUpdater
import com.alnofen.app.data.DataAccess
import com.alnofen.app.data.DataAccessRepository
import com.alnofen.app.data.ThemeMode
import com.alnofen.app.data.Timeframe
import com.alnofen.app.data.UpdateUiState
import com.alnofen.app.ui.chart.ChartUiState
import com.alnofen.app.ui.chart.ChartWeb
import com.alnofen.app.ui.home.HomeUiState
import com.alnofen.app.ui.m4.NewTrade
import com.alnofen.app.ui.trade.TradeUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State readers and writers and the small lambda helpers used by the root composable.
internal suspend fun repoIdToken(repo: DataAccessRepository): String? = repo.idToken()

/**
 * The symbol and timeframe string go to chart.job as given, and a null result passes straight
 * through.
 */
internal suspend fun chartJob(
    chart: ChartWeb,
    symbol: String,
    tf: String,
): String? = chart.job(symbol, tf)

internal fun readHomeState(state: State<HomeUiState>): HomeUiState = state.value

private fun readBackStackEntry(entry: State<NavBackStackEntry?>): NavBackStackEntry? = entry.value

internal fun readDefaultTimeframe(state: State<Timeframe>): Timeframe = state.value

private fun readThemeMode(state: State<ThemeMode>): ThemeMode = state.value

private fun readAccountOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeAccountOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readData(state: MutableState<DataAccess?>): DataAccess? = state.value

/**
 * Passing null empties the holder, so later readData calls return null until a new DataAccess is
 * written.
 */
private fun writeData(state: MutableState<DataAccess?>, value: DataAccess?) { state.value = value }

internal fun readPushOn(state: MutableState<Boolean>): Boolean = state.value

private fun writePushOn(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun onUpdateRequested(scope: CoroutineScope, updater: AppUpdater) {
    // The launch returns at once and the job belongs to the passed scope, so cancelling that scope
    // also cancels the update run.
    scope.launch { updateApp(updater) }
}

/** Downloads and installs the update the updater has found. */
private suspend fun updateApp(updater: AppUpdater) = AppUpdateRun(updater).run()

private fun readTradeOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun writeTradeOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readTradeState(state: State<TradeUiState>): TradeUiState = state.value

private fun readConfirmFlatten(state: MutableState<Boolean>): Boolean = state.value

internal fun writeConfirmFlatten(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readAddOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun writeAddOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readAddTrade(state: MutableState<NewTrade?>): NewTrade? = state.value

internal fun writeAddTrade(state: MutableState<NewTrade?>, value: NewTrade?) { state.value = value }

internal fun readUser(state: State<TzUser>): TzUser = state.value

private fun readAddBusy(state: MutableState<Boolean>): Boolean = state.value

private fun writeAddBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readAddError(state: MutableState<String?>): String? = state.value

internal fun writeAddError(state: MutableState<String?>, value: String?) { state.value = value }

private fun readRelinkTried(state: MutableState<Boolean>): Boolean = state.value

private fun writeRelinkTried(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readChartState(state: State<ChartUiState>): ChartUiState = state.value

// The toggle mirrors the permission result; subscribing only happens when it was granted.
private fun onPushResult(scope: CoroutineScope, pushOn: MutableState<Boolean>, ctx: Context, ok: Boolean) {
    // The write comes before the launch, so the toggle shows the result even if the sync later
    // fails or is cancelled.
    writePushOn(pushOn, ok)
    // Nothing here checks for a sync that is already running, so two granted results start two
    // separate runs with the same Context.
    if (ok) scope.launch { PushSyncJob(ctx).run() }
}

private fun readLink(state: State<String?>): String? = state.value

private fun readUpdateState(state: State<UpdateUiState>): UpdateUiState = state.value
