/*
 * Supplies the Learn chapter list, fetching it from the Firestore "chapters" collection when
 * uidOrNull gives a user and falling back to the bundled JSON asset otherwise, and streams a
 * student's completed-lesson keys live.
 */
package com.alnofen.app.data

import android.content.Context
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/** Learn content curriculum: bundled seed (offline) with Firestore override when available. */
class LearnRepository(private val ctx: Context) {

    /**
     * Reopens and re-parses the asset on every call; nothing is cached.
     */
    fun seed(): List<Chapter> = parseSeed(
        ctx.assets.open("chapters-seed.json").bufferedReader().use { it.readText() }
    )

    suspend fun chapters(): List<Chapter> {
        if (uidOrNull() == null) return seed()
        // A thrown error or an empty result both fall back to the seed.
        return runCatching {
            val snap = FirebaseFirestore.getInstance().collection("chapters").get().await()
            // Documents without a title are skipped; a missing num becomes the document id, and
            // only lesson maps with a string title are kept.
            snap.documents.mapNotNull { doc ->
                Chapter(
                    num = doc.getString("num") ?: doc.id,
                    title = doc.getString("title") ?: return@mapNotNull null,
                    track = doc.getString("track") ?: "core",
                    lessons = (doc.get("lessons") as? List<*>)?.mapNotNull {
                        (it as? Map<*, *>)?.get("title") as? String
                    } ?: emptyList()
                )
            }
        }.getOrNull()?.takeIf { it.isNotEmpty() } ?: seed()
    }

    /** Live completed-lesson keys of the student [uid]. */
    fun completed(uid: String): Flow<Set<String>> = callbackFlow {
        val reg = FirebaseFirestore.getInstance().collection("students").document(uid)
            .addSnapshotListener { snap, _ ->
                val arr = snap?.get("completedLessons") as? List<*>
                // A missing document or field sends an empty set.
                trySend(arr?.filterIsInstance<String>()?.toSet() ?: emptySet())
            }
        // Removes the Firestore listener once the collector cancels.
        awaitClose { reg.remove() }
    }

}
