/*
 * Draws the sign-in screen as a stateless composable: every value it shows comes from the
 * SignInForm passed in, and every user action leaves through a callback, so the caller owns the
 * state and reacts by passing a new form. SignInContent stacks a top glow behind a scrolling
 * column holding a close bar, a heading, Google and passkey pills, an email and password form with
 * error and info lines, and links for reset, account creation and terms. Two flags gate the
 * controls: available turns the sign-in paths off as a whole, and form.busy disables them during a
 * request and swaps the submit label for a spinner. GoogleButton and SecondaryPill share the Pill
 * shape and 52dp height.
 */
package com.alnofen.app.ui.auth

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alnofen.app.ui.common.TzIcons
import com.alnofen.app.ui.common.TzMark
import com.alnofen.app.ui.theme.Tz
import com.alnofen.app.ui.theme.mint
import com.alnofen.app.ui.theme.onMint

/**
 * Corner size given as a percent, so 50 rounds each end into a half circle; on a 52dp-tall button
 * that makes a 26dp radius.
 */
private val Pill = RoundedCornerShape(50)

/**
 * onPasskey and onTerms default to no-ops, so callers without those flows can leave them out and
 * the buttons still render.
 */
@Composable
fun SignInContent(
    form: SignInForm,
    available: Boolean,
    onEmail: (String) -> Unit,
    onPassword: (String) -> Unit,
    onSubmit: () -> Unit,
    onGoogle: () -> Unit,
    onForgot: () -> Unit,
    onCreate: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    onPasskey: () -> Unit = {},
    onTerms: () -> Unit = {},
) {
    // Light or dark styling follows the theme background's luminance: a white background gives 1.0
    // and so true, and a near-black one is close to 0 and gives false. Both the glow and the
    // Google button colors read this value.
    val light = MaterialTheme.colorScheme.background.luminance() > 0.5f
    // Soft glow fading down from the top edge behind the header.
    val glow = if (light) Color.White else Color.White.copy(alpha = 0.05f)
    Box(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // Painted before the column, so it sits behind the content; it is outside the scroll, so
        // the glow stays pinned to the top while the form scrolls over it.
        Box(
            Modifier
                .fillMaxWidth()
                .height(320.dp)
                .background(
                    Brush.verticalGradient(listOf(glow, Color.Transparent)),
                ),
        )
        // statusBarsPadding keeps the close bar clear of the status bar, imePadding shrinks the
        // column when the keyboard opens, and verticalScroll lets the fields and submit button
        // still be reached in the space that remains.
        Column(
            Modifier.fillMaxSize().statusBarsPadding().imePadding().verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The close button is sized to 48dp so it has a full touch target whatever the icon's
            // own size.
            Row(
                Modifier.fillMaxWidth().height(64.dp).padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { IconButton(onClose, Modifier.size(48.dp)) { Icon(TzIcons.close, "Close sign in") } }

            // The width is capped before it fills, with padding applied inside the cap: on an
            // 800dp-wide screen the column is 440dp and centered, leaving 392dp for content; on a
            // 360dp phone it fills the width, leaving 312dp.
            Column(
                Modifier.widthIn(max = 440.dp).fillMaxWidth().padding(horizontal = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                TzMark(Modifier.height(44.dp).testTag("tzmark"))
                Spacer(Modifier.height(24.dp))
                // heading() marks the title so screen readers can jump straight to it.
                Text(
                    "Welcome back",
                    Modifier.semantics { heading() },
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineSmall.copy(
                        fontSize = 26.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 32.sp,
                    ),
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "Sign in with the same account you use on marketsapp.example.",
                    color = Tz.colors.muted,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(32.dp))

                // This is only a notice; the controls below stay on screen and each applies its
                // own available check, except the create-account and terms links, which do not.
                if (!available) {
                    Text(
                        "Sign-in is not available in this build.",
                        Modifier.padding(bottom = 16.dp),
                        color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                // Google and passkey pills first, then the email form under an "or with email" divider.
                GoogleButton(available && !form.busy, light, onClick = onGoogle)
                Spacer(Modifier.height(12.dp))
                // Shares the Google button's gate: it is off when sign-in is unavailable or a
                // request is in progress.
                SecondaryPill(
                    label = "Use a passkey",
                    icon = TzIcons.key,
                    enabled = available && !form.busy,
                    onClick = onPasskey,
                )
                Spacer(Modifier.height(24.dp))
                // Both dividers take weight 1f, so they split the width left after the label
                // equally and the label stays centered.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    HorizontalDivider(Modifier.weight(1f), color = Tz.colors.hairline)
                    Text(
                        "or with email",
                        Modifier.padding(horizontal = 12.dp),
                        color = Tz.colors.muted,
                        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Normal),
                    )
                    HorizontalDivider(Modifier.weight(1f), color = Tz.colors.hairline)
                }
                Spacer(Modifier.height(24.dp))

                // Email + password form.
                val fieldColors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = MaterialTheme.colorScheme.surface,
                    unfocusedContainerColor = MaterialTheme.colorScheme.surface,
                    cursorColor = MaterialTheme.colorScheme.onBackground,
                    focusedBorderColor = MaterialTheme.colorScheme.onBackground.copy(alpha = .6f),
                    unfocusedBorderColor = Tz.colors.hairline,
                    focusedLabelColor = MaterialTheme.colorScheme.onBackground,
                )
                // The Email keyboard type and Next action let the keyboard move on toward the
                // password field; the test tag lets UI tests find this field.
                OutlinedTextField(
                    value = form.email,
                    onValueChange = onEmail,
                    Modifier.fillMaxWidth().testTag("email"),
                    label = { Text(AuthCopy.EMAIL) },
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp),
                    colors = fieldColors,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                )
                Spacer(Modifier.height(12.dp))
                // Done calls onSubmit only under the same condition that enables the submit
                // button, so the keyboard cannot submit while that button is disabled.
                OutlinedTextField(
                    value = form.password,
                    onValueChange = onPassword,
                    Modifier.fillMaxWidth(),
                    label = { Text(AuthCopy.PASSWORD) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    shape = RoundedCornerShape(16.dp),
                    colors = fieldColors,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { if (available && form.canSubmit) onSubmit() }),
                )
                // Error and info are independent and can both show, error first; the polite live
                // region makes screen readers announce new text without cutting off current
                // speech.
                form.error?.let {
                    Text(
                        it, Modifier.fillMaxWidth().padding(top = 12.dp).semantics { liveRegion = LiveRegionMode.Polite },
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Info uses Tz.colors.up instead of the error color, so success messages read
                // differently from failures.
                form.info?.let {
                    Text(
                        it, Modifier.fillMaxWidth().padding(top = 12.dp).semantics { liveRegion = LiveRegionMode.Polite },
                        color = Tz.colors.up,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Spacer(Modifier.height(16.dp))
                // Its enabled state depends on available and canSubmit only; busy changes just
                // what the button shows.
                Button(
                    onClick = onSubmit,
                    enabled = available && form.canSubmit,
                    modifier = Modifier.fillMaxWidth().height(52.dp).testTag("signin-submit"),
                    shape = Pill,
                    colors = ButtonDefaults.buttonColors(containerColor = mint, contentColor = onMint),
                ) {
                    // The spinner replaces the label while busy, and the button keeps its full
                    // width and 52dp height, so the layout does not jump when a request starts or
                    // ends.
                    if (form.busy) {
                        CircularProgressIndicator(strokeWidth = 2.dp, color = onMint, modifier = Modifier.size(20.dp))
                    } else {
                        Text("Sign in", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                Spacer(Modifier.height(4.dp))
                // Reset follows the same gate as the Google and passkey buttons, so it cannot
                // start while a sign-in is in progress.
                TextButton(onForgot, Modifier.height(48.dp), enabled = available && !form.busy) {
                    Text(AuthCopy.FORGOT)
                }
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("New to AlnoFen?", color = Tz.colors.muted, style = MaterialTheme.typography.bodyMedium)
                    // Unlike the sign-in controls, this link ignores available and busy and is
                    // always enabled.
                    TextButton(
                        onCreate,
                        Modifier.height(48.dp),
                    ) { Text(AuthCopy.CREATE_CTA) }
                }
                Spacer(Modifier.height(8.dp))
                // Also always enabled; it fills the width so the terms text can center and wrap
                // across the column.
                TextButton(
                    onTerms,
                    Modifier.fillMaxWidth(),
                ) {
                    Text(AuthCopy.TERMS)
                }
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

/**
 * Colors here come from the light flag, not from the theme: the container switches between white
 * and a near-black fill, and the disabled state keeps the same container while fading the content
 * and border to 40% alpha.
 */
@Composable
private fun GoogleButton(enabled: Boolean, light: Boolean, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(52.dp).testTag("google"),
        enabled = enabled,
        shape = Pill,
        border = BorderStroke(1.dp, if (enabled) (if (light) Color(0xFF747775) else Color(0xFF8E918F)) else (if (light) Color(0xFF747775) else Color(0xFF8E918F)).copy(alpha = .4f)),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (light) Color.White else Color(0xFF131314),
            contentColor = if (light) Color(0xFF1F1F1F) else Color(0xFFE3E3E3),
            disabledContainerColor = if (light) Color.White else Color(0xFF131314),
            disabledContentColor = (if (light) Color(0xFF1F1F1F) else Color(0xFFE3E3E3)).copy(alpha = .4f),
        ),
    ) {
        // A 20dp mark followed by a 12dp gap before the label, matching the icon and spacing used
        // in SecondaryPill.
        GoogleG(Modifier.size(20.dp))
        Spacer(Modifier.width(12.dp))
        Text(
            AuthCopy.GOOGLE_CTA,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.1.sp,
        )
    }
}

/**
 * Takes its colors from the theme; only the enabled container and content are set, so disabled
 * colors fall back to the outlinedButtonColors defaults, while the border stays the outline color
 * in both states.
 */
@Composable
private fun SecondaryPill(label: String, icon: ImageVector, enabled: Boolean, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(52.dp).testTag("passkey"),
        enabled = enabled,
        shape = Pill,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface,
        ),
    ) {
        // The content description is null because the label beside it already names the button, so
        // a screen reader does not read it twice.
        Icon(icon, null, Modifier.size(20.dp))
        Spacer(Modifier.width(12.dp))
        Text(
            label,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.1.sp,
        )
    }
}
