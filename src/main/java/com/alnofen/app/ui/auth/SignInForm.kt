package com.alnofen.app.ui.auth

/** Everything the sign-in screen renders. Pure data = easy to test. */
data class SignInForm(
    val email: String = "",
    val password: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    val info: String? = null,
) {
    /** The Sign-in button is only live when both fields look sane. */
    val canSubmit: Boolean get() = !busy && email.contains('@') && password.isNotEmpty()
}
