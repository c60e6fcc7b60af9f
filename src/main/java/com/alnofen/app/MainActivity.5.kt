package com.alnofen.app

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.asImageBitmap
import com.alnofen.app.auth.PasskeyClient
import com.alnofen.app.auth.googleIdToken
import kotlinx.coroutines.CancellationException
import okhttp3.OkHttpClient
import okhttp3.Request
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

internal fun onSignInPrimary(
    vm: SignInViewModel, scope: CoroutineScope, ctx: Context, auth: AuthRepository, onClose: () -> Unit,
) {
    // Busy is set before the launch, so the form reflects it at once.
    vm.busy(true)
    scope.launch { signInFlowPrimary(ctx, vm, auth, onClose) }
}

internal fun onSignInSecondary(
    vm: SignInViewModel, scope: CoroutineScope, ctx: Context, auth: AuthRepository, onClose: () -> Unit,
) {
    vm.busy(true)
    scope.launch { signInFlowSecondary(ctx, vm, auth, onClose) }
}

/** Initials plus the profile photo, which is loaded only from https URLs. */
@Composable
internal fun rememberAvatar(user: TzUser?): Avatar? {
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

/** Google sign-in: the picker's ID token signs in; a cancelled picker or a failure shows on the form. */
private suspend fun signInFlowPrimary(ctx: Context, vm: SignInViewModel, auth: AuthRepository, onClose: () -> Unit) =
    signInWith(vm, onClose, "Google sign-in was cancelled.") { googleIdToken(ctx)?.also { auth.signInGoogle(it) } }

/** Passkey sign-in: the verified passkey's token signs in; a cancel or a failure shows on the form. */
private suspend fun signInFlowSecondary(ctx: Context, vm: SignInViewModel, auth: AuthRepository, onClose: () -> Unit) =
    signInWith(vm, onClose, "Passkey sign-in was cancelled.") { PasskeyClient().signIn(ctx)?.also { auth.signInToken(it) } }

/** Runs [signIn], which gives null when the user cancelled; the route closes once signed in. */
private suspend fun signInWith(vm: SignInViewModel, onClose: () -> Unit, cancelled: String, signIn: suspend () -> String?) {
    try {
        signIn() ?: return vm.googleFailed(cancelled)
        vm.busy(false)
        onClose()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        vm.googleFailed(SignInViewModel.errorText(e))
    }
}

/** The profile photo at [url], or null when it cannot be fetched or decoded. */
private fun fetchAvatarBitmap(url: String): ImageBitmap? = runCatching {
    OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { r ->
        if (!r.isSuccessful) return null
        val bytes = r.body.bytes()
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    }
}.getOrNull()
