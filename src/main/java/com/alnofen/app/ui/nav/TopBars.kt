/*
 * Provides the app's top bars and bottom navigation. Every top bar is built on TopRow, a 64dp row
 * placed below the status bar. Each bar uses Title, which marks its text as an accessibility
 * heading. HomeTopBar and MenuTopBar end with BellAndProfile, which puts the profile button beside
 * the bell. That button shows an Avatar, or a person icon when there is none. TzBottomBar draws
 * one item per Tab and reports taps through onTab. The test tags "profile" and "tab:<route>"
 * identify these controls.
 */
package com.alnofen.app.ui.nav

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.alnofen.app.ui.common.TzIcons
import com.alnofen.app.ui.common.TzMark
import com.alnofen.app.ui.theme.Tz

/** Home's top bar: the mark and name, the bell (Alerts) and the profile button (account sheet). */
@Composable
fun HomeTopBar(avatar: Avatar?, onProfile: () -> Unit, onBell: () -> Unit) {
    TopRow {
        TzMark(Modifier.size(28.dp))
        // The weighted title takes the remaining width, pushing the bell and the profile button to
        // the end.
        Title("AlnoFen", Modifier.weight(1f).padding(start = 12.dp))
        BellAndProfile(avatar, onProfile, onBell)
    }
}

/** A tab's top bar with its title, the bell and the profile button. */
@Composable
fun MenuTopBar(title: String, avatar: Avatar?, onProfile: () -> Unit, onBell: () -> Unit) {
    TopRow {
        Title(title, Modifier.weight(1f).padding(start = 4.dp))
        BellAndProfile(avatar, onProfile, onBell)
    }
}

/** A top bar with only a title. */
@Composable
fun TabTopBar(title: String) {
    TopRow { Title(title, Modifier.weight(1f).padding(start = 4.dp)) }
}

/** The avatar: the photo, else the initials, else a person icon when signed out. */
@Composable
fun ProfileButton(avatar: Avatar?, onClick: () -> Unit) {
    // The 48dp button keeps a full touch target around the smaller 32dp avatar circle.
    IconButton(onClick = onClick, modifier = Modifier.size(48.dp).testTag("profile")) {
        Box(
            Modifier.size(32.dp).clip(CircleShape).background(Tz.colors.selected),
            contentAlignment = Alignment.Center,
        ) {
            // The photo is checked first because an avatar without a photo still has initials; a
            // null avatar, given for a signed-out user, falls to the icon.
            when {
                // Crop fills the circle without stretching a non-square photo.
                avatar?.photo != null -> Image(avatar.photo, "Account", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                avatar != null -> Text(avatar.initials, style = MaterialTheme.typography.labelLarge)
                else -> Icon(TzIcons.person, "Account", Modifier.size(20.dp))
            }
        }
    }
}

/** The five tabs; [selected] is highlighted. */
@Composable
fun TzBottomBar(selected: Tab, onTab: (Tab) -> Unit) {
    NavigationBar(containerColor = Tz.colors.navBar) {
        // Items follow Tab's declaration order; only the entry equal to selected is highlighted.
        Tab.entries.forEach { t ->
            NavigationBarItem(
                selected = t == selected,
                onClick = { onTab(t) },
                icon = { Icon(t.icon, null) },
                label = { Text(t.label) },
                modifier = Modifier.testTag("tab:${t.route}"),
            )
        }
    }
}

@Composable
private fun TopRow(content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit) {
    // Because statusBarsPadding comes before height, the 64dp is measured below the status bar
    // inset rather than including it.
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().height(64.dp).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** The bell (Alerts) and the profile button, at the end of a top bar. */
@Composable
private fun BellAndProfile(avatar: Avatar?, onProfile: () -> Unit, onBell: () -> Unit) {
    // The "Alerts" description names the icon-only bell for screen readers.
    IconButton(onClick = onBell, modifier = Modifier.size(48.dp)) { Icon(TzIcons.bell, "Alerts") }
    ProfileButton(avatar, onProfile)
}

@Composable
private fun Title(text: String, modifier: Modifier) {
    // Heading semantics let screen readers jump straight to the bar's title.
    Text(text, modifier.semantics { heading() }, style = MaterialTheme.typography.titleLarge)
}
