package com.alnofen.app.auth

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType

/** Base URL of the passkey API. */
private const val API = "https://acme.example/api/passkey"

internal val JSON_TYPE = "application/json".toMediaType()

internal val json = Json { ignoreUnknownKeys = true }

/**
 * Pull the inner WebAuthn options out of the server envelope's `publicKey` and return it as JSON,
 * ready for GetPublicKeyCredentialOption. Throws IllegalStateException ("bad options") when there
 * is no `publicKey`, and IllegalArgumentException ("no challenge") when its `challenge` is missing
 * or empty.
 */
internal fun passkeyRequestJson(optionsBody: String): String {
    // A body that is not a JSON object throws from jsonObject, before the publicKey check.
    val publicKey = json.parseToJsonElement(optionsBody)
        .jsonObject["publicKey"]?.jsonObject
        ?: throw IllegalStateException("bad options")
    val challenge = publicKey["challenge"]?.jsonPrimitive?.contentOrNull
    // Rejecting a missing or empty challenge here avoids opening the passkey UI for options that
    // cannot be signed.
    if (challenge.isNullOrEmpty()) throw IllegalArgumentException("no challenge")
    // Only the inner object is returned. For example, {"publicKey":{"challenge":"abc"}} becomes
    // {"challenge":"abc"}.
    return publicKey.toString()
}

/**
 * Build the WebAuthn assertion body to POST to login/verify, from Credential Manager's
 * authenticationResponseJson. Keeps top-level `id`, `rawId` (falls back to `id`), `type`
 * (defaults to "public-key"), and, from response, only `clientDataJSON`, `authenticatorData`,
 * `signature`, `userHandle`. Throws IllegalStateException ("bad response") if there's no
 * `response` object.
 */
internal fun passkeyVerifyBody(responseJson: String): String {
    val r = json.parseToJsonElement(responseJson).jsonObject
    val resp = r["response"]?.jsonObject ?: throw IllegalStateException("bad response")
    // Any other top-level or response fields, such as clientExtensionResults, are left out of the
    // verify body.
    val keep = listOf("clientDataJSON", "authenticatorData", "signature", "userHandle")
    // A missing id throws NullPointerException. rawId and type have fallbacks.
    return JsonObject(
        mapOf(
            "id" to r["id"]!!,
            "rawId" to (r["rawId"] ?: r["id"]!!),
            "type" to (r["type"] ?: JsonPrimitive("public-key")),
            "response" to JsonObject(resp.filterKeys { it in keep }),
        )
    ).toString()
}
