// Stand-in, not the real service: the passkeys of the stand-in accounts (standin/passkeys.json),
// shared by the device's passkey provider stand-in and the stand-in passkey API. An assertion's
// signature is base64url(HMAC-SHA256(secret, authenticatorData + "." + clientDataJSON)).
package standin

import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

object StandInPasskeys {
    private val enc = Base64.getUrlEncoder().withoutPadding()

    private fun keys(): List<JSONObject> {
        val text = StandInPasskeys::class.java.classLoader!!.getResourceAsStream("standin/passkeys.json")!!.bufferedReader().use { it.readText() }
        return JSONArray(text).let { a -> (0 until a.length()).map(a::getJSONObject) }
    }

    fun signature(secret: String, authenticatorData: String, clientDataJSON: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        return enc.encodeToString(mac.doFinal("$authenticatorData.$clientDataJSON".toByteArray()))
    }

    /** The assertion of [uid]'s passkey for the challenge of [requestJson], as a passkey provider answers it. */
    fun assertion(requestJson: String, uid: String): String {
        val key = keys().first { it.getString("uid") == uid }
        val challenge = JSONObject(requestJson).getString("challenge")
        val clientData = enc.encodeToString(JSONObject().put("type", "webauthn.get").put("challenge", challenge)
            .put("origin", "https://acme.example").toString().toByteArray())
        val authData = enc.encodeToString("acme.example".toByteArray())
        return JSONObject().put("id", key.getString("credentialId")).put("rawId", key.getString("credentialId")).put("type", "public-key")
            .put("response", JSONObject().put("clientDataJSON", clientData).put("authenticatorData", authData)
                .put("signature", signature(key.getString("secret"), authData, clientData)).put("userHandle", uid)).toString()
    }

    /** The uid of a verify body whose assertion answers a challenge that [takeChallenge] accepts, or null. */
    fun verify(body: JSONObject, takeChallenge: (String) -> Boolean): String? {
        val r = body.optJSONObject("response") ?: return null
        val clientData = r.optString("clientDataJSON")
        val challenge = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(clientData))).optString("challenge") }.getOrNull()
        val key = keys().firstOrNull { it.getString("credentialId") == body.optString("id") } ?: return null
        val signed = signature(key.getString("secret"), r.optString("authenticatorData"), clientData) == r.optString("signature")
        return if (signed && challenge != null && takeChallenge(challenge)) key.getString("uid") else null
    }
}
