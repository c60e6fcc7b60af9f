// Stand-in for Firebase Auth (a sign-in service that no registry here serves): the members that the
// app calls. Accounts come from the stand-in file standin/accounts.json; ID and custom tokens are
// standin.StandInTokens, which the stand-in server checks. One state per FirebaseApp.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import standin.PerApp
import standin.StandInTokens

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    /** The password-reset mails sent, by address (the stand-in's record of them). */
    val sentResetEmails = CopyOnWriteArrayList<String>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /** Like the real service, a new listener hears the current state at once. */
    fun addAuthStateListener(l: AuthStateListener) {
        listeners += l
        l.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(l: AuthStateListener) {
        listeners -= l
    }

    /**
     * Unlike Firebase, whose tasks finish later, every task here is already complete when it is
     * returned. Each failure is a plain FirebaseAuthException carrying the error code, not one of
     * its subclasses such as FirebaseAuthInvalidCredentialsException.
     */
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (!EMAIL.matches(email)) return fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
        val a = accounts().firstOrNull { it.email.equals(email, ignoreCase = true) }
            ?: return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")
        if (a.password != password) return fail("ERROR_WRONG_PASSWORD", "The password is invalid.")
        return signedIn(a.user("password"))
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val claims = StandInTokens.verify(credential.idToken, "google")
            ?: return fail("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed or has expired.")
        val email = claims.optString("email")
        val a = accounts().firstOrNull { it.email.equals(email, ignoreCase = true) }
            ?: Account(claims.optString("uid"), email, null, email.substringBefore('@'), null)
        return signedIn(a.user(GoogleAuthProvider.PROVIDER_ID))
    }

    fun signInWithCustomToken(token: String): Task<AuthResult> {
        val claims = StandInTokens.verify(token, "custom")
            ?: return fail("ERROR_INVALID_CUSTOM_TOKEN", "The custom token format is incorrect.")
        val uid = claims.optString("uid")
        val a = accounts().firstOrNull { it.uid == uid } ?: Account(uid, null, null, null, null)
        return signedIn(a.user("custom"))
    }

    fun sendPasswordResetEmail(email: String): Task<Void?> {
        if (!EMAIL.matches(email)) return fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
        if (accounts().none { it.email.equals(email, ignoreCase = true) }) {
            return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")
        }
        sentResetEmails += email
        return Tasks.forResult(null)
    }

    fun signOut() {
        currentUser = null
        listeners.forEach { it.onAuthStateChanged(this) }
    }

    private fun signedIn(u: FirebaseUser): Task<AuthResult> {
        currentUser = u
        listeners.forEach { it.onAuthStateChanged(this) }
        return Tasks.forResult(AuthResult(u))
    }

    private fun <T> fail(code: String, message: String): Task<T> = Tasks.forException(FirebaseAuthException(code, message))

    private class Account(val uid: String, val email: String?, val password: String?, val name: String?, val photo: String?) {
        fun user(provider: String) = FirebaseUser(uid, email, name, email != null, photo?.let(Uri::parse), false, listOf(UserInfo(provider)))
    }

    private fun accounts(): List<Account> {
        val text = FirebaseAuth::class.java.classLoader!!.getResourceAsStream("standin/accounts.json")!!.bufferedReader().use { it.readText() }
        val arr = JSONArray(text)
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Account(o.getString("uid"), o.optString("email"), o.optString("password"), o.optString("displayName", null), o.optString("photoUrl", null))
        }
    }

    companion object {
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        private val instances = PerApp { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = instances.get()
    }
}

/**
 * getIdToken ignores forceRefresh and signs a new token on every call.
 */
class FirebaseUser internal constructor(
    val uid: String,
    val email: String?,
    val displayName: String?,
    val isEmailVerified: Boolean,
    val photoUrl: Uri?,
    val isAnonymous: Boolean,
    val providerData: List<UserInfo>,
) {
    /** An ID token that the stand-in server accepts as the bearer of this user. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> =
        Tasks.forResult(GetTokenResult(StandInTokens.issue("id", uid, email)))
}

class UserInfo(val providerId: String)

class GetTokenResult(val token: String?)

class AuthResult(val user: FirebaseUser?)

class AuthCredential internal constructor(val provider: String, internal val idToken: String?)

object GoogleAuthProvider {
    const val PROVIDER_ID = "google.com"

    /**
     * The access token is dropped; only the ID token goes into the credential.
     */
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(PROVIDER_ID, idToken)
}

class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)
