/*
 * Builds a DataAccess from the Firebase user, the agreement flag in that user's Firestore student
 * document, and the web API's current-data answer fetched with the user's ID token. A failure in
 * any remote step becomes null, which DataAccess reads as unknown.
 */
package com.alnofen.app.data

import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Account and data flow: Firebase Auth user, Firestore student doc, and the web API's
 * current-data entitlement answer.
 */
class DataAccessRepository(private val client: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()) {

    /**
     * True only when a default Firebase app exists, since getInstance throws otherwise.
     */
    private val ok get() = runCatching { FirebaseApp.getInstance() }.isSuccess

    suspend fun idToken(force: Boolean = false): String? {
        if (!ok) return null
        val u = FirebaseAuth.getInstance().currentUser ?: return null
        // Null if the token fetch fails; force asks for a refreshed token.
        return runCatching { u.getIdToken(force).await().token }.getOrNull()
    }

    suspend fun load(): DataAccess {
        val u = if (ok) FirebaseAuth.getInstance().currentUser else null
        if (u == null) return DataAccess()
        val agreement = runCatching {
            val doc = FirebaseFirestore.getInstance().collection("students").document(u.uid).get().await()
            agreementSigned(doc.data)
        }.getOrNull()
        // Without a token, the API call is skipped and current stays unknown.
        val token = idToken() ?: return DataAccess(true, agreement, null)
        val current = runCatching {
            // The blocking OkHttp call runs on the IO dispatcher, and a non-2xx response yields
            // null.
            withContext(Dispatchers.IO) {
                client.newCall(Request.Builder()
                    .url("https://app.example/api/chart/rt")
                    .header("authorization", "Bearer $token")
                    .build())
                    .execute().use { if (it.isSuccessful) parseRtAnswer(it.body?.string()) else null }
            }
        }.getOrNull()
        return DataAccess(true, agreement, current)
    }
}
