package com.alnofen.app.data

import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.tasks.await

/**
 * Alerts stored in the signed-in user's `students/{uid}/chartAlerts` collection,
 * read live, toggled and deleted there.
 */
class AlertsRepository {
    /**
     * FirebaseApp.getInstance throws when no default app exists; runCatching turns that into false
     * instead of a crash.
     */
    private val firebaseReady: Boolean
        get() = runCatching { FirebaseApp.getInstance() }.isSuccess

    private fun col(uid: String): CollectionReference =
        FirebaseFirestore.getInstance().collection("students").document(uid).collection("chartAlerts")

    /** Live list of alerts for [uid]. Emits [AlertsState.Loading] immediately, then results or a failure. */
    fun alerts(uid: String?): Flow<AlertsState> {
        // With no user or no Firebase, this emits one SignedOut and attaches no listener.
        if (uid == null || !firebaseReady) return flowOf(AlertsState.SignedOut)
        return callbackFlow {
            trySend(AlertsState.Loading)
            // Every snapshot re-emits the full sorted list; documents that alertFrom maps to null
            // are dropped.
            val reg = col(uid).addSnapshotListener { snap, err ->
                if (err != null) {
                    // Only this fixed message reaches the collector; the error itself is not
                    // passed on.
                    trySend(AlertsState.Failed("Alerts could not load. Check your connection."))
                    return@addSnapshotListener
                }
                // Active alerts first, then alphabetical by ticker.
                val list = snap?.documents.orEmpty()
                    .mapNotNull { doc -> alertFrom(doc.id, doc.data.orEmpty()) }
                    .sortedWith(compareByDescending<PriceAlert> { it.active }.thenBy { it.ticker })
                trySend(AlertsState.Ready(list))
            }
            // Removes the listener when the collector cancels, so it does not outlive the flow.
            awaitClose { reg.remove() }
        }
    }

    /** Enable or pause one alert. Throws on failure. */
    suspend fun setActive(id: String, active: Boolean) {
        // Without a signed-in user this returns silently and writes nothing.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        col(uid).document(id).update(
            mapOf("active" to active, "updatedAt" to FieldValue.serverTimestamp())
        ).await()
    }

    /** Delete an alert outright. Throws on failure. */
    suspend fun delete(id: String) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        col(uid).document(id).delete().await()
    }

    /** Writes a test notification for the signed-in user into the `notifications` collection. */
    suspend fun sendTest() {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        // add creates a new document on each call, so repeated tests are not merged.
        FirebaseFirestore.getInstance().collection("notifications").add(
            mapOf(
                "recipientUid" to uid,
                "senderUid" to uid,
                "type" to "test",
                "read" to false,
                "link" to "settings.html",
                "message" to "Test notification. If you can see this, Examplo alerts reach this device.",
                "createdAt" to FieldValue.serverTimestamp()
            )
        ).await()
    }
}
