package com.alnofen.app.auth

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

/**
 * Gets a Google ID token through Credential Manager's "Sign in with Google" sheet.
 *
 * `activityContext` must be the foreground Activity, since Credential Manager shows its UI on it.
 *
 * Returns the ID token, or null if the user cancelled or a non-Google credential came back.
 * Throws [IllegalStateException] with a short reason on a real failure.
 */
suspend fun googleIdToken(activityContext: Context): String? {
    // getIdentifier returns 0 when no string resource by this name exists, so a build without the
    // web client ID stops here with a readable message instead of failing inside Credential
    // Manager.
    val webClientId = activityContext.resources.getIdentifier("default_web_client_id", "string", activityContext.packageName)
    if (webClientId == 0) throw IllegalStateException("Sign-in is not available in this build.")

    // The sheet is requested with the web client ID read from resources, not the Android app's own
    // ID.
    val cred = GetCredentialRequest.Builder()
        .addCredentialOption(GetSignInWithGoogleOption.Builder(activityContext.getString(webClientId)).build())
        .build()
    // Only cancellation and the no-account case are handled here. Any other credential exception
    // reaches the caller as thrown.
    val response = try {
        CredentialManager.create(activityContext).getCredential(activityContext, cred)
    } catch (_: GetCredentialCancellationException) {
        return null
    } catch (_: NoCredentialException) {
        throw IllegalStateException("No Google account on this device. Add one in Settings, or sign in with email.")
    }
    val token = response.credential
    // Both the plain Google ID token type and the "Sign in with Google" variant are accepted.
    if (token is CustomCredential && (
            token.type == "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL" ||
            token.type == "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL"
        )
    ) {
        // createFrom reads the token out of the credential's data bundle.
        return GoogleIdTokenCredential.createFrom(token.data).idToken
    }
    // Any other credential type gives null, the same result as a cancel.
    return null
}

/**
 * Best-effort silent Google sign-in with an already authorized account.
 *
 * Returns the ID token, or null on any failure, so callers can continue without it.
 */
suspend fun silentGoogleIdToken(activityContext: Context): String? {
    return runCatching {
        val webClientId = activityContext.resources.getIdentifier("default_web_client_id", "string", activityContext.packageName)
        // This return is inside the inline runCatching lambda, so it exits silentGoogleIdToken
        // itself with null.
        if (webClientId == 0) return null
        // With the authorized-account filter and auto-select, the request can finish without a
        // picker. With no such account it fails, which runCatching turns into null.
        val option = GetGoogleIdOption.Builder()
            .setServerClientId(activityContext.getString(webClientId))
            .setFilterByAuthorizedAccounts(true)
            .setAutoSelectEnabled(true)
            .build()
        val response = CredentialManager.create(activityContext).getCredential(
            activityContext,
            GetCredentialRequest.Builder().addCredentialOption(option).build(),
        )
        val token = response.credential
        // Only the plain ID token type is accepted here. Any other credential gives null.
        if (token is CustomCredential &&
            token.type == "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
        ) GoogleIdTokenCredential.createFrom(token.data).idToken else null
    }.getOrNull()
}
