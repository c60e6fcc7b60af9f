/*
 * Wraps Firebase Auth so callers can sign in by email/password, Google ID token or custom token,
 * send a password reset, sign out and watch the signed-in user as a flow. The nullable auth handle
 * is fixed at construction. When it is null, every sign-in and reset call throws through
 * requireAuth, user emits a single null, and isGoogle and signOut do nothing. Sign-in calls return
 * nothing, so callers learn of the new user through user.
 */
package com.alnofen.app.auth

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuth.AuthStateListener
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.tasks.await

/**
 * Thin Firebase-Auth wrapper: email/password, Google and custom-token sign-in.
 * Holds no business logic. If FirebaseApp can't initialize, [available] is false
 * and sign-in is reported as not available.
 */
class AuthRepository(context: Context) {

    /**
     * Initializes Firebase only when no app is registered yet. If initializeApp returns null, auth
     * stays null for this object's lifetime.
     */
    private val auth: FirebaseAuth? =
        if (FirebaseApp.getApps(context).isEmpty() && FirebaseApp.initializeApp(context) == null) null
        else FirebaseAuth.getInstance()

    /** True when Firebase initialized; false → sign-in not available in this build. */
    val available: Boolean get() = auth != null

    /**
     * Each collector registers its own listener and gets Firebase user changes mapped to TzUser.
     */
    val user: Flow<TzUser?> = auth?.let { a ->
        callbackFlow {
            val l = AuthStateListener {
                val u = it.currentUser
                // A null FirebaseUser, as after sign-out, is sent as null rather than skipped.
                trySend(
                    u?.let { f ->
                        TzUser(
                            f.uid,
                            f.email,
                            f.displayName,
                            f.isEmailVerified,
                            f.photoUrl?.toString(),
                        )
                    },
                )
            }
            a.addAuthStateListener(l)
            // Keeps the flow open until the collector cancels, then unregisters the listener so
            // FirebaseAuth no longer holds it.
            awaitClose { a.removeAuthStateListener(l) }
        }
    } ?: flowOf(null)

    private fun requireAuth(): FirebaseAuth =
        auth ?: throw IllegalStateException("Sign-in is not available in this build.")

    /** True when the current user has a Google provider linked. */
    val isGoogle: Boolean
        get() {
            val u = auth?.currentUser ?: return false
            // Firebase names the Google provider "google.com". Null providerData counts as not
            // linked.
            return u.providerData?.any { it.providerId == "google.com" } ?: false
        }

    suspend fun signInEmail(email: String, password: String) {
        requireAuth().signInWithEmailAndPassword(email, password).await()
    }

    suspend fun signInGoogle(idToken: String) {
        // Only the ID token is used; the access token is passed as null.
        val cred = GoogleAuthProvider.getCredential(idToken, null)
        requireAuth().signInWithCredential(cred).await()
    }

    suspend fun signInToken(token: String) {
        requireAuth().signInWithCustomToken(token).await()
    }

    suspend fun sendReset(email: String) {
        requireAuth().sendPasswordResetEmail(email).await()
    }

    fun signOut() {
        // Unlike the sign-in calls, this is a silent no-op when auth is unavailable.
        auth?.signOut()
    }
}
