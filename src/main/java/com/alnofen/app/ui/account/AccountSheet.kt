/*
 * Renders the account sheet as one Compose column with no state of its own: everything shown comes
 * from the parameters, and taps are passed to AccountActions callbacks. Whether `user` is null
 * decides which parts appear: the sign-in button, the market-data agreement action and the
 * sign-out row. The theme and timeframe pickers both use `Segmented`. Each turns enum entries into
 * labels by position and maps a picked position back to the same entry. The private `Section`,
 * `Label` and `LinkRow` helpers keep headings, captions and link rows the same throughout.
 */
package com.alnofen.app.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alnofen.app.auth.TzUser
import com.alnofen.app.data.DataAccess
import com.alnofen.app.data.ThemeMode
import com.alnofen.app.data.Timeframe
import com.alnofen.app.ui.common.TzIcons
import com.alnofen.app.ui.nav.Avatar
import com.alnofen.app.ui.nav.ProfileButton
import com.alnofen.app.ui.theme.Tz
import com.alnofen.app.ui.theme.mint
import com.alnofen.app.ui.theme.onMint

/**
 * The account sheet's contents: profile header, theme, default timeframe, notifications,
 * market data, help and sign-out.
 */
@Composable
fun AccountContent(
    user: TzUser?,
    avatar: Avatar?,
    available: Boolean,
    theme: ThemeMode,
    defaultTf: Timeframe,
    notifications: Boolean,
    data: DataAccess,
    actions: AccountActions,
    modifier: Modifier = Modifier,
) =
    Column(
        modifier = modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
    ) {
        Row(Modifier.fillMaxWidth().heightIn(min = 64.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                // The empty lambda gives the avatar no click behaviour here. The fixed 48dp box
                // keeps the text column starting at the same offset.
                ProfileButton(avatar, {})
            }
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                // Fallback chain: a non-blank display name wins. A signed-in user with a blank or
                // null name shows "Signed in", and only a null user reaches "Not signed in". For
                // example, displayName "  " on a signed-in user gives "Signed in".
                Text(
                    user?.displayName?.takeIf { it.isNotBlank() } ?: user?.let { "Signed in" } ?: "Not signed in",
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.semantics { heading() },
                )
                // Without a user this line becomes a sign-in prompt, so the two-line limit with
                // ellipsis is sized for that longer text.
                Text(
                    user?.email ?: "Sign in to sync watchlists, journal and courses with chartdesk.example.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Tz.colors.muted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The sign-in button appears only when signed out. When `available` is false it stays
        // visible but disabled rather than disappearing.
        if (user == null) {
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = actions.onSignIn,
                enabled = available,
                colors = ButtonDefaults.buttonColors(containerColor = mint, contentColor = onMint),
                shape = RoundedCornerShape(50),
                modifier = Modifier.fillMaxWidth().height(48.dp),
            ) {
                Text("Sign in")
            }
        }

        Section("Settings")
        Label("Theme")
        // Labels and the selected index both come from `ThemeMode.entries`, so position i in the
        // control always refers to `entries[i]`. Reordering the enum reorders the control without
        // breaking the mapping.
        Segmented(ThemeMode.entries.map { it.label }, ThemeMode.entries.indexOf(theme)) { i ->
            actions.onTheme(ThemeMode.entries[i])
        }
        Spacer(Modifier.height(16.dp))
        Label("Default chart timeframe")
        // The same index mapping as the theme picker, applied to `Timeframe.entries`.
        Segmented(Timeframe.entries.map { it.label }, Timeframe.entries.indexOf(defaultTf)) { i ->
            actions.onTf(Timeframe.entries[i])
        }
        Spacer(Modifier.height(8.dp))
        // The whole row is a tap target with the Switch role, so tapping the text toggles
        // notifications as well as the switch itself.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
                .clip(RoundedCornerShape(12.dp))
                .clickable(role = Role.Switch) { actions.onNotifications() },
        ) {
            Icon(TzIcons.bell, null, tint = Tz.colors.muted)
            Column(Modifier.weight(1f).padding(start = 16.dp)) {
                Text("Notifications", style = MaterialTheme.typography.bodyLarge)
                Text(
                    when {
                        notifications -> "Price alerts can reach this phone."
                        else -> "Off. Price alerts won't reach this phone."
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = Tz.colors.muted,
                )
            }
            // The new checked value is ignored. Both this and the row click call the same
            // `onNotifications`, so the caller must flip the flag itself and pass it back as
            // `notifications`.
            Switch(
                checked = notifications,
                onCheckedChange = { actions.onNotifications() },
                colors = SwitchDefaults.colors(checkedThumbColor = onMint, checkedTrackColor = mint),
            )
        }

        // The row responds only when a user is signed in and `data.offerAgreement` is true. The
        // "Sign" hint below uses the same condition, so change both together.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier =
                Modifier.fillMaxWidth().heightIn(min = 56.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(
                        enabled = user != null && data.offerAgreement,
                        role = Role.Button,
                    ) { actions.onAgreement() },
        ) {
            Icon(
                TzIcons.shield,
                null,
                tint = if (data.current == true) Tz.colors.up else Tz.colors.muted,
            )
            Column(Modifier.weight(1f).padding(start = 16.dp)) {
                Text("Market data", style = MaterialTheme.typography.bodyLarge)
                Text(data.label, style = MaterialTheme.typography.bodySmall, color = Tz.colors.muted)
                // As with `current`, a null `agreement` hides the signed notice.
                if (data.agreement == true) {
                    Text(
                        "Market data agreement signed",
                        style = MaterialTheme.typography.bodySmall,
                        color = Tz.colors.up,
                    )
                }
            }
            if (user != null && data.offerAgreement) {
                Text(
                    "Sign",
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
        }

        // The divider separates the settings from the help and account links.
        HorizontalDivider(Modifier.padding(vertical = 8.dp), color = Tz.colors.hairline)
        LinkRow(TzIcons.help, "Help", actions.onHelp)
        // Sign out is offered only to a signed-in user, just as Sign in is offered only to a
        // signed-out one.
        if (user != null) {
            LinkRow(icon = TzIcons.signOut, label = "Sign out", onClick = actions.onSignOut)
        }
        Spacer(Modifier.height(8.dp))
        Text("Education only. Not financial advice.", style = MaterialTheme.typography.labelSmall, color = Tz.colors.muted)
    }

/**
 * Heading semantics let screen-reader users jump between sections.
 */
@Composable
private fun Section(title: String) =
    Text(title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 24.dp, bottom = 12.dp).semantics { heading() })

/**
 * A muted caption placed directly above a control, with 8dp of space below it.
 */
@Composable
private fun Label(text: String) = Text(text, style = MaterialTheme.typography.labelMedium, color = Tz.colors.muted, modifier = Modifier.padding(bottom = 8.dp))

/** A pill segmented control: the radio group Material 3 has no single component for. */
@Composable
fun Segmented(labels: List<String>, selected: Int, onPick: (Int) -> Unit) =
    Row(
        Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(50)).background(MaterialTheme.colorScheme.surfaceVariant).padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Every segment has weight 1f, so segments share the width equally whatever their label
        // length. A `selected` outside 0 until labels.size matches no segment, and none is
        // highlighted.
        labels.forEachIndexed { i, label ->
            val isSelected = i == selected
            // The clip comes before the background and the click handler, so both the highlight
            // and the ripple follow the pill shape. The RadioButton role plus the selected
            // semantics let accessibility services report which option is chosen.
            Box(
                Modifier.weight(1f).height(40.dp).clip(RoundedCornerShape(50))
                    .then(if (isSelected) Modifier.background(Tz.colors.selected) else Modifier)
                    .clickable(role = Role.RadioButton) { onPick(i) }
                    .semantics { this.selected = isSelected },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    style = MaterialTheme.typography.labelLarge,
                    color = if (isSelected) MaterialTheme.colorScheme.onBackground else Tz.colors.muted,
                )
            }
        }
    }

/**
 * A fixed-height row that is tappable across its full width with the Button role. All clicks go
 * straight to `onClick`.
 */
@Composable
private fun LinkRow(icon: ImageVector, label: String, onClick: () -> Unit) =
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().height(56.dp).clip(RoundedCornerShape(12.dp))
            .clickable(role = Role.Button, onClick = onClick),
    ) {
        // The content description is null because the label next to the icon already names the
        // action.
        Icon(icon, null, tint = Tz.colors.muted)
        Spacer(Modifier.width(16.dp))
        Text(label, style = MaterialTheme.typography.bodyLarge)
    }
