/*
 * Holds the sign-in screen's form in a StateFlow and runs sign-in and password-reset work on
 * viewModelScope. Editing either field clears any shown error or info. submit and forgot check the
 * form first, then pass their suspend work to run, which sets busy, turns exceptions into an error
 * message and clears busy afterwards.
 */
package com.alnofen.app.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuthException
import com.alnofen.app.auth.friendlyAuthError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Sign-in screen state. Takes plain suspend lambdas for signing in and
 * sending a password reset.
 */
class SignInViewModel(
    private val signInEmail: suspend (String, String) -> Unit,
    private val sendReset: suspend (String) -> Unit,
) : ViewModel() {

    private val _form = MutableStateFlow(SignInForm())
    val form: StateFlow<SignInForm> = _form.asStateFlow()

    fun email(v: String) = _form.update { it.copy(email = v.trim(), error = null, info = null) }
    fun password(v: String) = _form.update { it.copy(password = v, error = null, info = null) }

    /**
     * onDone runs only if signInEmail returns without throwing.
     */
    fun submit(onDone: () -> Unit) {
        val f = _form.value
        // canSubmit is false while busy, so a second tap during a pending call does nothing.
        if (!f.canSubmit) return
        run {
            signInEmail(f.email, f.password)
            onDone()
        }
    }

    fun forgot() {
        val e = _form.value.email
        // Only checks for an '@', so an empty email sets an error instead of sending a reset.
        if (!e.contains('@')) {
            _form.update { it.copy(error = "Enter your email first, then tap Forgot password.") }
            return
        }
        run {
            sendReset(e)
            _form.update { it.copy(info = "Reset link sent. Check your inbox.") }
        }
    }

    /** Reports a failed or cancelled Google or passkey sign-in. */
    fun signInFailed(message: String) =
        _form.update { it.copy(busy = false, error = message) }

    fun busy(b: Boolean) = _form.update { it.copy(busy = b, error = null, info = null) }

    private fun run(block: suspend () -> Unit) {
        // busy(true) also clears error and info. Cancellation is rethrown, and finally resets busy
        // in every case.
        busy(true)
        viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e // preserve coroutine cancellation; not an error to surface
            } catch (e: Exception) {
                _form.update { it.copy(error = errorText(e)) }
            } finally {
                _form.update { it.copy(busy = false) }
            }
        }
    }

    companion object {
        /**
         * Firebase errors map by their error code. An IllegalStateException shows its own message,
         * or the default text when it has none.
         */
        fun errorText(e: Exception): String = when (e) {
            is FirebaseAuthException -> friendlyAuthError(e.errorCode)
            is IllegalStateException -> e.message ?: friendlyAuthError(null)
            else -> friendlyAuthError(null)
        }
    }
}
