/*
 * Builds the sign-in screen: a composable hands a view model's form state and handlers to
 * SignInContent, and opens signup and terms pages in a browser. The Google and passkey buttons
 * mark the form busy, then launch a coroutine in the composition's scope. Both coroutines share
 * one helper: it runs the provider call, reports a null result as a cancel, and closes the route
 * on success. On any other exception it shows the error text on the form.
 */
package com.alnofen.app

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.alnofen.app.auth.AuthRepository
import com.alnofen.app.auth.PasskeyClient
import com.alnofen.app.auth.googleIdToken
import com.alnofen.app.ui.auth.SignInContent
import com.alnofen.app.ui.auth.SignInForm
import com.alnofen.app.ui.auth.SignInViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun SignInRoute(auth: AuthRepository, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // The factory lambda runs only when no SignInViewModel exists yet, and the view model receives
    // repository method references rather than the repository itself.
    val vm = viewModel<SignInViewModel> { SignInViewModel(auth::signInEmail, auth::sendReset) }
    val f by vm.form.collectAsState()
    // This scope belongs to the composition, so leaving the screen cancels an unfinished Google or
    // passkey sign-in.
    val scope = rememberCoroutineScope()
    SignInContent(
        form = f,
        available = auth.available,
        onEmail = vm::email,
        onPassword = vm::password,
        onSubmit = { vm.submit(onClose) },
        onGoogle = { onGoogleSignIn(vm, scope, ctx, auth, onClose) },
        onForgot = vm::forgot,
        onCreate = { ctx.startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://service.example/signup"))) },
        onClose = onClose,
        onPasskey = { onPasskeySignIn(vm, scope, ctx, auth, onClose) },
        onTerms = { ctx.startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://service.example/terms.html"))) },
    )
}

/** Current sign-in form. */
private fun signInFormValue(form: State<SignInForm>): SignInForm = form.value

private fun onGoogleSignIn(
    vm: SignInViewModel, scope: CoroutineScope, ctx: Context, auth: AuthRepository, onClose: () -> Unit,
) {
    // Busy is set before launching so the form reacts at once, and signInWith clears it only on
    // success.
    vm.busy(true)
    scope.launch { googleSignInFlow(ctx, vm, auth, onClose) }
}

private fun onPasskeySignIn(
    vm: SignInViewModel, scope: CoroutineScope, ctx: Context, auth: AuthRepository, onClose: () -> Unit,
) {
    vm.busy(true)
    scope.launch { passkeySignInFlow(ctx, vm, auth, onClose) }
}

/** Google sign-in: the picker's ID token signs in; a cancelled picker or a failure shows on the form. */
private suspend fun googleSignInFlow(ctx: Context, vm: SignInViewModel, auth: AuthRepository, onClose: () -> Unit) =
    signInWith(vm, onClose, "Google sign-in was cancelled.") { googleIdToken(ctx)?.also { auth.signInGoogle(it) } }

/** Passkey sign-in: the verified passkey's token signs in; a cancel or a failure shows on the form. */
private suspend fun passkeySignInFlow(ctx: Context, vm: SignInViewModel, auth: AuthRepository, onClose: () -> Unit) =
    signInWith(vm, onClose, "Passkey sign-in was cancelled.") { PasskeyClient().signIn(ctx)?.also { auth.signInToken(it) } }

/** Runs [signIn], which gives null when the user cancelled; the route closes once signed in. */
private suspend fun signInWith(vm: SignInViewModel, onClose: () -> Unit, cancelled: String, signIn: suspend () -> String?) {
    try {
        // A null result returns early through signInFailed, so neither busy(false) nor onClose
        // runs.
        signIn() ?: return vm.signInFailed(cancelled)
        vm.busy(false)
        onClose()
    } catch (e: CancellationException) {
        // Rethrown so that a cancelled coroutine is not shown to the user as a sign-in error.
        throw e
    } catch (e: Exception) {
        vm.signInFailed(SignInViewModel.errorText(e))
    }
}
