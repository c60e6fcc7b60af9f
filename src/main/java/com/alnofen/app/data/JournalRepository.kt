/*
 * Reads and writes a student's trade journal in Firestore under students/{uid}/journal. trades
 * wraps a snapshot listener in a Flow that emits a freshly parsed, sorted list per snapshot, sends
 * errors as Result failures instead of closing, and removes the listener when collection stops.
 * add writes the trade first and only then updates counters on the parent student document.
 */
package com.alnofen.app.data

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

class JournalRepository {

    private fun col(uid: String): CollectionReference =
        FirebaseFirestore.getInstance().collection("students").document(uid).collection("journal")

    /** Live journal for the given student, newest first. */
    fun trades(uid: String): Flow<Result<List<JournalTrade>>> = callbackFlow {
        val reg = col(uid).addSnapshotListener { snap, err ->
            if (err != null) { trySend(Result.failure(err)); return@addSnapshotListener }
            val list = snap?.documents.orEmpty()
                .mapNotNull { doc -> journalTradeFrom(doc.id, doc.data.orEmpty()) }
                .sortedByDescending { (it.date + "T" + (it.time ?: "00:00")) }
            trySend(Result.success(list))
        }
        awaitClose { reg.remove() }
    }

    /** Adds a trade to `students/{uid}/journal`, then bumps `journalEntryCount` on the student
     *  and sets `hasWinningTrade` when the trade's P&L is positive. */
    suspend fun add(doc: Map<String, Any?>) {
        // Throws before any write when no user is signed in.
        val uid = uidOrNull() ?: throw SignInRequired()
        // document() generates a fresh id, and both timestamps are set by the server.
        col(uid).document().set(doc + mapOf(
            "createdAt" to FieldValue.serverTimestamp(),
            "updatedAt" to FieldValue.serverTimestamp(),
        )).await()
        val counters = mutableMapOf<String, Any?>("journalEntryCount" to FieldValue.increment(1))
        // Only a Double pnl counts; null or other types are treated as 0, and the flag is only
        // ever set, never cleared.
        if ((doc["pnl"] as? Double ?: 0.0) > 0.0) {
            counters["hasWinningTrade"] = true
        }
        runCatching {
            // Merge keeps the student's other fields and creates the document if absent; the
            // increment is applied on the server.
            FirebaseFirestore.getInstance().collection("students").document(uid)
                .set(counters, SetOptions.merge()).await()
        } // a failed counter update doesn't fail the already-saved trade
    }
}
