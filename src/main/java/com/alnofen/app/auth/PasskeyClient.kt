package com.alnofen.app.auth

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * Passkey sign-in: fetch options from the API, run the system passkey UI via Credential Manager,
 * then verify the assertion to get a session token.
 */
class PasskeyClient(private val client: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()) {
    /** POST a JSON body to the passkey API on the IO dispatcher and return the response body;
     * throws IllegalStateException on a non-successful response. */
    private suspend fun post(path: String, body: String): String = withContext(Dispatchers.IO) {
        // execute() blocks the thread, which is why this runs on the IO dispatcher. use closes the
        // response body on every path.
        client.newCall(
            Request.Builder().url("https://acme.example/api/passkey/$path").header("origin", "https://acme.example")
                .post(body.toRequestBody(JSON_TYPE)).build()
        ).execute().use { res ->
            val s = res.body?.string() ?: ""
            // The body is read before the status check so that a failed reply can supply its own
            // error text. A missing body reads as "".
            if (!res.isSuccessful) {
                // A non-JSON or non-object error body makes this null, so the generic line is
                // shown instead.
                val msg = runCatching { json.parseToJsonElement(s).jsonObject["error"]?.jsonPrimitive?.contentOrNull }.getOrNull()
                // Prefer the server's "error" text; otherwise a generic line, with 503 meaning unavailable.
                throw IllegalStateException(msg ?: if (res.code == 503)
                    "Passkey sign-in is not available right now. Use Google or email." else
                    "That passkey didn't work. Try again or use your email.")
            }
            s
        }
    }

    /**
     * Full sign-in. Returns a session token, or null if the user cancelled.
     * Throws IllegalStateException on a real failure. Needs the foreground [activityContext]
     * for the Credential Manager UI.
     */
    suspend fun signIn(activityContext: Context): String? {
        // A server failure or malformed options throws here, before any system UI appears.
        val requestJson = passkeyRequestJson(post("login/options", "{}"))

        val response = try {
            // The only option is a public-key one, so passwords and Google accounts are not
            // offered.
            CredentialManager.create(activityContext).getCredential(
                activityContext, GetCredentialRequest(listOf(GetPublicKeyCredentialOption(requestJson)))
            )
        } catch (_: GetCredentialCancellationException) {
            return null
        } catch (_: NoCredentialException) {
            // No passkey for this app on the device.
            throw IllegalStateException("No Acme passkey on this phone. Add one on acme.example (Account, Passkeys), or sign in another way.")
        }

        // A credential of another type counts as a failure, not a cancel.
        val cred = response.credential as? PublicKeyCredential
            ?: throw IllegalStateException("That passkey didn't work. Try again or use your email.")
        val out = post("login/verify", passkeyVerifyBody(cred.authenticationResponseJson))
        // A successful reply without a "token" string is treated as a failed passkey.
        return json.parseToJsonElement(out).jsonObject["token"]?.jsonPrimitive?.contentOrNull
            ?: throw IllegalStateException("That passkey didn't work. Try again or use your email.")
    }
}
