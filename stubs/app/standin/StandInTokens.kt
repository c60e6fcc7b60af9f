// Stand-in, not the real service: the tokens that the Firebase Auth stand-in issues and that the
// stand-in server checks (ID tokens as bearers, custom tokens from its hand-off and passkey APIs).
// A token is JWT-shaped: base64url(header).base64url(JSON claims).base64url(HMAC-SHA256 of the first two).
package standin

import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object StandInTokens {
    private const val KEY = "alnofen-stand-in-signing-key"
    private val enc = Base64.getUrlEncoder().withoutPadding()
    private val HEADER = enc.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".toByteArray())

    private fun sign(body: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(KEY.toByteArray(), "HmacSHA256")) }
        return enc.encodeToString(mac.doFinal(body.toByteArray()))
    }

    /** A signed token of [kind] ("id", "custom", "google") for [uid], valid for an hour. */
    fun issue(kind: String, uid: String, email: String? = null): String {
        val now = System.currentTimeMillis() / 1000
        val claims = JSONObject().put("kind", kind).put("uid", uid).put("sub", uid).put("email", email ?: JSONObject.NULL)
            .put("iss", "https://standin.example").put("aud", "alnofen").put("iat", now).put("exp", now + 3_600)
        val body = HEADER + "." + enc.encodeToString(claims.toString().toByteArray())
        return body + "." + sign(body)
    }

    /** The claims of a well-signed, unexpired token of [kind], or null. */
    fun verify(token: String?, kind: String): JSONObject? {
        val parts = token?.split('.') ?: return null
        if (parts.size != 3 || parts[0] != HEADER || sign(parts[0] + "." + parts[1]) != parts[2]) return null
        val claims = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(parts[1]))) }.getOrNull() ?: return null
        return claims.takeIf { it.optString("kind") == kind && it.optLong("exp") * 1000 > System.currentTimeMillis() }
    }
}
