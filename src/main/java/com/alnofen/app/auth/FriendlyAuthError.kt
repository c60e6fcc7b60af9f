package com.alnofen.app.auth

/** Plain, user-facing copy for known Firebase-Auth error codes. */
fun friendlyAuthError(code: String?): String =
    when (code) {
        "ERROR_INVALID_CREDENTIAL" -> "Incorrect email or password."
        "ERROR_NETWORK_REQUEST_FAILED" -> "No connection. Check your internet and try again."
        "ERROR_USER_NOT_FOUND" -> "No account found with that email."
        "ERROR_USER_DISABLED" -> "This account has been disabled."
        "ERROR_WRONG_PASSWORD" -> "Incorrect password. Try again or reset it below."
        "ERROR_TOO_MANY_REQUESTS" -> "Too many attempts. Please wait a moment and try again."
        "ERROR_INVALID_EMAIL" -> "That email address looks invalid."
        else -> "Something went wrong. Please try again."
    }
