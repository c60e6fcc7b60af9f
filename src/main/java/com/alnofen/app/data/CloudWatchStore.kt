package com.alnofen.app.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/**
 * Firestore-backed watchlist store: students/{uid}/watchlists plus the "active" pref doc.
 * Shared lists are also published to watchlistShared/{id}.
 */
internal class CloudWatchStore(private val uid: String) : WatchStore {

    /**
     * The instance is fetched on every access instead of being held in a field.
     */
    private val db get() = FirebaseFirestore.getInstance()
    private fun col() = db.collection("students").document(uid).collection("watchlists")
    private fun activeDoc() =
        db.collection("students").document(uid).collection("watchlistPrefs").document("active")

    override val lists: Flow<List<Watchlist>?> = callbackFlow {
        val reg = col().addSnapshotListener { snap, err ->
            if (err != null) { trySend(null); return@addSnapshotListener }
            // A null snapshot without an error is emitted as an empty list.
            trySend(snap?.documents.orEmpty().map { doc -> watchlistFrom(doc.id, doc.data.orEmpty()) })
        }
        // The Firestore listener is removed when the collector cancels.
        awaitClose { reg.remove() }
    }

    override val active: Flow<String?> = callbackFlow {
        val reg = activeDoc().addSnapshotListener { snap, _ ->
            // Ignore snapshots of our own writes that are not committed yet.
            if (snap == null || snap.metadata.hasPendingWrites()) return@addSnapshotListener
            trySend(activeIdFrom(snap.data))
        }
        awaitClose { reg.remove() }
    }

    /**
     * A null id is stored as a null field, which clears the active selection.
     */
    override suspend fun setActive(id: String?) {
        activeDoc()
            .set(mapOf("id" to id, "updatedAt" to FieldValue.serverTimestamp()))
            .await()
    }

    override suspend fun save(l: Watchlist) {
        // The private copy is written first, so a failed publish still leaves it saved and the
        // exception propagates.
        col().document(l.id).set(watchlistFields(l)).await()
        if (l.shared) {
            // Publish the shared list, capped at 260 items.
            db.collection("watchlistShared").document(l.id).set(
                mapOf(
                    "ownerUid" to uid,
                    "name" to l.name,
                    "items" to l.items.take(MAX_ITEMS),
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
            ).await()
        } else {
            // An unshared list takes down its published copy, best effort as in remove().
            runCatching { db.collection("watchlistShared").document(l.id).delete().await() }
        }
    }

    override suspend fun remove(l: Watchlist) {
        // Best-effort removal of the published copy; failures are ignored.
        if (l.shared) runCatching { db.collection("watchlistShared").document(l.id).delete().await() }
        col().document(l.id).delete().await()
    }
}
