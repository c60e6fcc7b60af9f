/*
 * Shows the alerts screen from the view model's state and routes each user action to the view
 * model, to navigation, or to the notification permission flow. The class keeps the values it was
 * built with as fields. invoke has to run inside composition, because it collects state and uses
 * remember. Failures from toggle, delete and test reach the user through errNote.
 */
package com.alnofen.app

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.alnofen.app.data.PriceAlert
import com.alnofen.app.ui.alerts.AlertsActions
import com.alnofen.app.ui.alerts.AlertsContent
import com.alnofen.app.ui.alerts.AlertsViewModel
import com.alnofen.app.ui.common.TopNotes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the alerts destination in the root NavHost; captured values are held as fields.
internal class AlertsDestination(
  private val alertsVm: AlertsViewModel,
  private val scope: CoroutineScope,
  private val snack: TopNotes,
  private val newAlert: () -> Unit,
  private val askPush: ManagedActivityResultLauncher<String, Boolean>,
  private val ctx: Context,
  private val nav: NavHostController,
  private val pushOn: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(content: AnimatedContentScope, it: NavBackStackEntry) {
                // collectAsState subscribes to the view model's state flow, so each new state
                // recomposes this content.
                val st by alertsVm.state.collectAsState()
                // Turns an error message into a coroutine launched in scope that shows it with
                // snack.error, so the view model can report failures from outside a coroutine.
                val errNote: (String) -> Unit = remember(scope, snack) {
                    { m -> scope.launch { snack.error(m) } }
                }
                // Each callback is remembered against the values it captures, so it is rebuilt
                // only when one of them changes. Reading pushOn.value here makes a change in push
                // permission recompose the screen.
                AlertsContent(
                    st,
                    pushOn.value,
                    AlertsActions(
                        onNew = newAlert,
                        onToggle = remember(alertsVm, errNote) {
                            { a: PriceAlert, on: Boolean -> alertsVm.toggle(a, on, errNote) }
                        },
                        onDelete = remember(alertsVm, errNote) {
                            { a: PriceAlert -> alertsVm.delete(a, errNote) }
                        },
                        onAllowPush = remember(askPush, ctx) {
                            {
                                // Android 13+ asks for the runtime permission; older versions open the app's notification settings.
                                if (Build.VERSION.SDK_INT >= 33) {
                                    // The grant result arrives in the callback registered with
                                    // askPush, not here.
                                    askPush.launch("android.permission.POST_NOTIFICATIONS")
                                } else {
                                    // Opens this app's notification settings page, with the
                                    // package name passed as the extra.
                                    ctx.startActivity(
                                        Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                                            .putExtra("android.provider.extra.APP_PACKAGE", ctx.packageName)
                                    )
                                }
                            }
                        },
                        onTestPush = remember(alertsVm, errNote) { { alertsVm.test(errNote) } },
                        onSignIn = remember(nav) { { nav.navigate("signin") } },
                    ),
                )
    }
}
