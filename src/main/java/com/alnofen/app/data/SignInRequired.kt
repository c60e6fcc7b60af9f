package com.alnofen.app.data

import java.io.IOException

/** Signals that a request failed because the user has to sign in again. */
class SignInRequired : IOException("sign_in_required")
