/*
 * Draws the price-alerts screen in Jetpack Compose: a top bar with back and new-alert buttons, and
 * a body that branches on AlertsState. The Ready state shows a push-notification card, then either
 * an empty-state message or a lazy list of alert rows. The signed-out, loading and failed states
 * share one centered message layout. Every user action goes out through AlertsActions callbacks,
 * and no composable here keeps remembered state, so the screen redraws only from the state, pushOn
 * and sample values the caller passes.
 */
package com.alnofen.app.ui.alerts

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alnofen.app.data.AlertsState
import com.alnofen.app.data.PriceAlert
import com.alnofen.app.ui.common.TzIcons
import com.alnofen.app.ui.theme.Tz
import com.alnofen.app.ui.theme.mint
import com.alnofen.app.ui.theme.onMint
import com.alnofen.app.ui.theme.tabular

/**
 * Fixed 64dp bar below the status bar. The title takes weight(1f), which pushes the plus button to
 * the far end between the two 48dp icon buttons. Its heading semantics let screen-reader users
 * jump straight to it.
 */
@Composable
fun AlertsTopBar(onBack: () -> Unit, onNew: () -> Unit) {
  Row(
    modifier =
      Modifier.fillMaxWidth().statusBarsPadding().height(64.dp).padding(horizontal = 12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    IconButton(onClick = onBack, modifier = Modifier.size(48.dp), content = { Icon(TzIcons.back, "Back") })
    Text(
      "Price alerts",
      style = MaterialTheme.typography.titleLarge,
      modifier = Modifier.weight(1f).padding(start = 8.dp).semantics { heading() },
    )
    IconButton(onClick = onNew, modifier = Modifier.size(48.dp), content = { Icon(TzIcons.plus, "New alert") })
  }
}

@Composable
fun AlertsContent(
  state: AlertsState,
  pushOn: Boolean,
  actions: AlertsActions,
  modifier: Modifier = Modifier,
  sample: Boolean = false,
) {
  Column(
    modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
  ) {
    when (state) {
      // The footer Text after this when is outside every branch, so it appears under each state.
      // Only the non-empty Ready branch gives its list weight(1f), which pins the footer to the
      // bottom; in every other branch the footer sits directly below the content.
      AlertsState.SignedOut ->
        Message(
          "Sign in to see your alerts",
          "Price alerts are saved to your account and checked on our servers, so they reach this phone even when the app is closed.",
          "Sign in",
          actions.onSignIn,
        )

      // Passing null for the button label and the callback makes Message draw only the icon and
      // title. Failed shows state.message as given.
      AlertsState.Loading -> Message("Loading alerts…", null, null, null)
      is AlertsState.Failed -> Message(state.message, null, null, null)
      is AlertsState.Ready -> {
        // The card is placed before the empty check, so it shows whether or not any alerts exist.
        PushCard(pushOn, actions)
        Spacer(Modifier.height(16.dp))
        if (state.alerts.isEmpty()) {
          Message(
            "No price alerts yet",
            "Create one on the chart: tap + and pick a level.",
            "New alert",
            actions.onNew,
          )
        } else {
          LazyColumn(modifier = Modifier.weight(1f)) {
            // Keying by id ties each row's composition to its alert when items are removed or
            // reordered. Ids must be unique within the list, because a lazy list rejects duplicate
            // keys.
            items(state.alerts, key = { it.id }) { alert -> AlertRow(alert, actions) }
          }
        }
      }
    }
    Text(
      if (sample) "Sample data"
      else "Alerts are checked on live prices. Education only. Not financial advice.",
      style = MaterialTheme.typography.labelSmall,
      color = Tz.colors.muted,
      textAlign = TextAlign.Center,
      modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
    )
  }
}

/**
 * pushOn picks exactly one button. When on, the outlined button calls onTestPush; when off, the
 * filled mint button calls onAllowPush. The title is a polite live region, so a change in pushOn
 * gets announced.
 */
@Composable
private fun PushCard(pushOn: Boolean, actions: AlertsActions) {
  Surface(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(16.dp),
    color = MaterialTheme.colorScheme.surfaceVariant,
    contentColor = MaterialTheme.colorScheme.onSurface,
  ) {
    Column(
      verticalArrangement = Arrangement.spacedBy(12.dp),
      modifier = Modifier.padding(16.dp),
    ) {
      Text(
        if (pushOn) "Phone push is on" else "Phone push is off",
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
      )
      Text(
        if (pushOn) "When an alert fires, this phone gets a notification, even when the app is closed."
        else "Allow notifications so your alerts reach this phone.",
        style = MaterialTheme.typography.bodyMedium,
        color = Tz.colors.muted,
      )
      if (pushOn) {
        OutlinedButton(
          onClick = actions.onTestPush,
          modifier = Modifier.fillMaxWidth().height(48.dp),
          shape = RoundedCornerShape(24.dp),
          border = BorderStroke(1.dp, Tz.colors.hairline),
          content = { Text("Send test notification") },
        )
      } else {
        Button(
          onClick = actions.onAllowPush,
          modifier = Modifier.fillMaxWidth().height(48.dp),
          shape = RoundedCornerShape(24.dp),
          colors = ButtonDefaults.buttonColors(containerColor = mint, contentColor = onMint),
          content = { Text("Allow notifications") },
        )
      }
    }
  }
}

@Composable
internal fun AlertRow(a: PriceAlert, actions: AlertsActions) {
  Row(
    verticalAlignment = Alignment.CenterVertically,
    modifier = Modifier.fillMaxWidth().heightIn(min = 72.dp),
  ) {
    // The ticker/condition/price/status are merged into one traversal leaf via
    // semantics, so TalkBack announces a single summary instead of once per Text.
    // The Switch below keeps its own contentDescription/stateDescription so the
    // toggle stays individually actionable.
    Column(
      modifier = Modifier.weight(1f).semantics(mergeDescendants = true) {},
    ) {
      // The tabular style keeps the digits in the price fixed-width. maxLines with Ellipsis
      // truncates a long condition label instead of wrapping it into the row height.
      Text(
        a.ticker + " · " + a.condLabel + " " + com.alnofen.app.data.alertPrice(a.price),
        style = MaterialTheme.typography.bodyLarge.merge(tabular),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      // Paused alerts get a "Paused · " prefix. A non-blank message follows with its own
      // separator, and freqLabel always comes last. For example, an inactive alert with message
      // "Breakout" reads "Paused · Breakout · " plus freqLabel, while an active alert with a blank
      // message shows freqLabel alone.
      Text(
        (if (a.active) "" else "Paused · ") +
          (if (a.message.isNotBlank()) a.message + " · " else "") +
          a.freqLabel,
        style = MaterialTheme.typography.labelMedium,
        color = Tz.colors.muted,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
    }
    // The switch does not change a.active itself. Flipping it only reports the new value to
    // onToggle, so the thumb moves only after the caller supplies an alert whose active field has
    // changed.
    Switch(
      checked = a.active,
      onCheckedChange = { actions.onToggle(a, it) },
      colors =
        SwitchDefaults.colors(
          checkedThumbColor = onMint,
          checkedTrackColor = mint,
        ),
      // Names the alert and announces a non-color "Active"/"Paused" state.
      modifier =
        Modifier.semantics {
          contentDescription =
            "Alert ${a.ticker} ${a.condLabel} ${com.alnofen.app.data.alertPrice(a.price)}"
          stateDescription = if (a.active) "Active" else "Paused"
        },
    )
    // The offset moves the 48dp box 12dp to the right, into the row's edge padding, so the smaller
    // glyph lines up near the edge while the full touch area stays intact. Tapping calls onDelete
    // straight away, with no confirmation step here.
    IconButton(
      onClick = { actions.onDelete(a) },
      // 48dp minimum touch target, even though the glyph is smaller.
      modifier = Modifier.offset(x = 12.dp).size(48.dp),
      content = {
        Icon(
          TzIcons.close,
          "Delete alert ${a.ticker} ${com.alnofen.app.data.alertPrice(a.price)}",
          tint = Tz.colors.muted,
        )
      },
    )
  }
  // The divider is emitted after the Row within the same list item, so every alert, the last one
  // included, has a line beneath it.
  HorizontalDivider(color = Tz.colors.hairline)
}

/**
 * The button is drawn only when both its label and its callback are non-null; if either is
 * missing, the title and body still show with no button. The bell icon has a null description and
 * is treated as decorative. The title is a polite live region, so a change from loading to the
 * failure text is read out.
 */
@Composable
private fun Message(title: String, body: String?, button: String?, onClick: (() -> Unit)?) {
  Column(
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.spacedBy(8.dp),
    modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
  ) {
    Icon(TzIcons.bell, null, tint = Tz.colors.muted)
    Text(
      title,
      style = MaterialTheme.typography.titleMedium,
      textAlign = TextAlign.Center,
      modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
    )
    if (body != null) Text(body, style = MaterialTheme.typography.bodyMedium, color = Tz.colors.muted, textAlign = TextAlign.Center)
    if (button != null && onClick != null) {
      Spacer(Modifier.height(8.dp))
      Button(
        onClick = onClick,
        shape = RoundedCornerShape(24.dp),
        colors = ButtonDefaults.buttonColors(containerColor = mint, contentColor = onMint),
        modifier = Modifier.height(48.dp),
        content = { Text(button) },
      )
    }
  }
}
