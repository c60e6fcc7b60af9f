package com.alnofen.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import com.alnofen.app.auth.AuthRepository
import com.alnofen.app.auth.TzUser
import com.alnofen.app.ui.auth.SignInForm
import com.alnofen.app.ui.auth.SignInViewModel
import com.alnofen.app.ui.nav.Avatar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Current sign-in form. */
private fun signInFormValue(form: State<SignInForm>): SignInForm = form.value

private fun onSignInPrimary(
    vm: SignInViewModel, scope: CoroutineScope, ctx: Context, auth: AuthRepository, onClose: () -> Unit,
) {
    // Busy is set before the launch, so the form reflects it at once.
    vm.busy(true)
    scope.launch { signInFlowPrimary(ctx, vm, auth, onClose) }
}

private fun onSignInSecondary(
    vm: SignInViewModel, scope: CoroutineScope, ctx: Context, auth: AuthRepository, onClose: () -> Unit,
) {
    vm.busy(true)
    scope.launch { signInFlowSecondary(ctx, vm, auth, onClose) }
}

/** Initials plus the profile photo, which is loaded only from https URLs. */
@Composable
private fun rememberAvatar(user: TzUser?): Avatar? {
    if (user == null) return null
    // Keyed on photoUrl, so a new URL starts again from null and the old photo is never shown for
    // a new address.
    val photo = remember(user.photoUrl) { mutableStateOf<ImageBitmap?>(null) }
    // A URL change cancels the running fetch and starts a new one.
    LaunchedEffect(user.photoUrl) {
        val url = user.photoUrl
        // Any other scheme, or a null URL, leaves the photo null so only the initials show.
        if (url != null && url.startsWith("https://")) {
            photo.value = withContext(Dispatchers.IO) { fetchAvatarBitmap(url) }
        }
    }
    return Avatar(user.initials.uppercase(), photo.value)
}
