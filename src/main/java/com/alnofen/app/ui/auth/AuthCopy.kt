package com.alnofen.app.ui.auth

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import com.alnofen.app.R

/** The sign-in form's fixed words. */
object AuthCopy {
    const val EMAIL = "Email"
    const val PASSWORD = "Password"
    const val FORGOT = "Forgot password?"
    const val CREATE_CTA = "Create an account"
    const val TERMS = "Terms and privacy"
    const val GOOGLE_CTA = "Continue with Google"
}

/** The Google mark on the Google button (a plain placeholder of the art). */
@Composable
fun GoogleG(modifier: Modifier = Modifier) {
    Image(painterResource(R.drawable.google_g), contentDescription = null, modifier = modifier)
}
