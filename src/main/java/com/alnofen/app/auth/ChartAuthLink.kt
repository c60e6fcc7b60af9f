/*
 * Exchanges the current Firebase user's ID token for a custom token in two HTTP POSTs. customToken
 * makes a random verifier and its SHA-256 challenge, then sends the challenge with the ID token as
 * bearer to handoff and reads back a code. It then redeems the code and verifier with no bearer
 * header, so the second call depends on knowing the verifier. post and field turn exceptions,
 * non-2xx replies and bad JSON into null, and each step returns null as soon as one fails.
 */
package com.alnofen.app.auth

import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * Obtains a Firebase custom token for the signed-in user through a one-time PKCE
 * handoff against /api/desktop/handoff. Any failure yields null.
 */
class ChartAuthLink(
    private val client: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build(),
) {
    private val json = Json { ignoreUnknownKeys = true }

    /** Runs the handoff for the current user and returns the custom token, or null. */
    suspend fun customToken(): String? {
        val user = FirebaseAuth.getInstance().currentUser ?: return null
        // getIdToken(false) reuses the cached token unless it has expired. Any failure ends the
        // handoff with null.
        val idToken = runCatching { user.getIdToken(false).await().token }.getOrNull() ?: return null

        // 32 random bytes encode to 43 base64url characters without padding, since 32 × 8 / 6 ≈
        // 42.7 rounds up.
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val verifier = b64u(bytes)
        // The challenge hashes the verifier's encoded text, not the raw bytes. The 32-byte digest
        // again encodes to 43 characters.
        val challenge = b64u(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

        // The JSON is built by string templating. The challenge and verifier are base64url, whose
        // alphabet needs no JSON escaping.
        val handoff = post("handoff", """{"nonce":"$challenge"}""", idToken) ?: return null
        val code = field(handoff, "code") ?: return null
        val redeemed = post("handoff/redeem", """{"code":"$code","verifier":"$verifier"}""", null)
        return redeemed?.let { field(it, "token") }
    }

    /**
     * Returns null if the body is not a JSON object, the key is missing, the value is not a
     * primitive, or it is JSON null.
     */
    private fun field(body: String, k: String): String? =
        runCatching { json.parseToJsonElement(body).jsonObject[k]?.jsonPrimitive?.contentOrNull }.getOrNull()

    private suspend fun post(path: String, body: String, bearerToken: String?): String? =
        withContext(Dispatchers.IO) {
            runCatching {
                val b = Request.Builder()
                    .url("https://app.example/api/desktop/$path")
                    .post(body.toRequestBody(type))
                // Only the first leg is authenticated, and it also sends an origin header.
                if (bearerToken != null) {
                    b.header("authorization", "Bearer $bearerToken").header("origin", "https://app.example")
                }
                // use closes the response. A non-2xx status yields null even if a body is present.
                client.newCall(b.build()).execute().use { if (it.isSuccessful) it.body?.string() else null }
            }.getOrNull()
        }

    private val type = "application/json".toMediaType()

    companion object {
        // RFC 4648 §5 base64url, no padding.
        fun b64u(b: ByteArray): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    }
}
