// Stand-in for the device's Google account and passkey provider behind Credential Manager (a
// sign-in service), not the real one: a Robolectric shadow of the framework CredentialManager
// (registered in robolectric.properties) that androidx.credentials reaches on Android 14 and later.
// It answers for one stand-in account, ada@example.com: a Google ID token that the Firebase Auth
// stand-in accepts, or a passkey assertion for the stand-in passkey API's challenge.
package standin

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialProvider {
    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.first()
        val credential = if (option.type == PUBLIC_KEY) {
            val requestJson = option.credentialRetrievalData.getString("androidx.credentials.BUNDLE_KEY_REQUEST_JSON")!!
            Credential(PUBLIC_KEY, Bundle().apply {
                putString("androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON", StandInPasskeys.assertion(requestJson, "u-ada"))
            })
        } else {
            val token = StandInTokens.issue("google", "g-ada", "ada@example.com")
            Credential(
                GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
                GoogleIdTokenCredential.Builder().setId("ada@example.com").setIdToken(token).build().data,
            )
        }
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    private companion object {
        const val PUBLIC_KEY = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL"
    }
}
