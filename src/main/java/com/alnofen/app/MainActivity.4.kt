package com.alnofen.app

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.alnofen.app.auth.AuthRepository
import com.alnofen.app.data.LiveFeed
import com.alnofen.app.ui.auth.SignInContent
import com.alnofen.app.ui.auth.SignInViewModel
import com.alnofen.app.ui.home.HomeUiState
import com.alnofen.app.ui.home.HomeViewModel

private fun homeStateOf(state: State<HomeUiState>): HomeUiState = state.value

// Starts the home feed while the owner is started and stops it when the owner stops or the effect leaves.
internal fun DisposableEffectScope.observeHomeLifecycle(
    owner: LifecycleOwner,
    vm: HomeViewModel,
    feed: LiveFeed,
    wantLive: Boolean,
): DisposableEffectResult {
    val obs = LifecycleEventObserver { _, e ->
        if (e == Lifecycle.Event.ON_START) {
            // Runs again on every ON_START, so a restart after ON_STOP resumes both.
            vm.start()
            vm.startLive(feed, wantLive)
        } else if (e == Lifecycle.Event.ON_STOP) {
            vm.stop()
        }
    }
    // addObserver replays events up to the owner's current state, so an owner that is already
    // started gets ON_START at once and the feed begins without waiting.
    owner.lifecycle.addObserver(obs)
    return onDispose {
        owner.lifecycle.removeObserver(obs)
        // Stop here too, because leaving composition while the owner is still started fires no
        // ON_STOP.
        vm.stop()
    }
}

@Composable
internal fun SignInRoute(auth: AuthRepository, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // The factory runs only when the store holds no SignInViewModel yet; recompositions reuse that
    // instance and the auth functions it captured.
    val vm = viewModel<SignInViewModel> { SignInViewModel(auth::signInEmail, auth::sendReset) }
    val f by vm.form.collectAsState()
    val scope = rememberCoroutineScope()
    SignInContent(
        form = f,
        available = auth.available,
        onEmail = vm::email,
        onPassword = vm::password,
        onSubmit = { vm.submit(onClose) },
        onGoogle = { onSignInPrimary(vm, scope, ctx, auth, onClose) },
        onForgot = vm::forgot,
        onCreate = { ctx.startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://service.example/signup"))) },
        onClose = onClose,
        onPasskey = { onSignInSecondary(vm, scope, ctx, auth, onClose) },
        onTerms = { ctx.startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://service.example/terms.html"))) },
    )
}
