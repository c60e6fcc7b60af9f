// Stand-in for Cloud Firestore (a database server that no registry here serves): a small working
// replacement in memory, with the members that the app calls. Documents live in one map by path;
// snapshot listeners fire at once and on every change. One database per FirebaseApp.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import standin.PerApp
import com.google.firebase.Timestamp
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseFirestore private constructor() {
    internal val docs = HashMap<String, Map<String, Any?>>()
    private val docListeners = CopyOnWriteArrayList<Pair<String, EventListener<DocumentSnapshot>>>()
    private val colListeners = CopyOnWriteArrayList<Pair<String, EventListener<QuerySnapshot>>>()

    fun collection(path: String) = CollectionReference(this, path)

    internal fun snapshot(path: String) = synchronized(this) { DocumentSnapshot(path, docs[path]) }

    internal fun query(col: String) = synchronized(this) {
        QuerySnapshot(docs.keys.filter { it.substringBeforeLast('/') == col }.sorted().map { DocumentSnapshot(it, docs[it]) })
    }

    /** Applies [change] to the document at [path] (null deletes it), then tells its listeners. */
    internal fun write(path: String, change: (Map<String, Any?>?) -> Map<String, Any?>?): Task<Void?> {
        synchronized(this) {
            val next = change(docs[path])
            if (next == null) docs.remove(path) else docs[path] = next
        }
        // Listeners run at once on the writing thread, after the lock is released, rather than
        // later on the main thread as Firestore delivers snapshots.
        docListeners.filter { it.first == path }.forEach { it.second.onEvent(snapshot(path), null) }
        val col = path.substringBeforeLast('/')
        colListeners.filter { it.first == col }.forEach { it.second.onEvent(query(col), null) }
        return Tasks.forResult(null)
    }

    internal fun listenDoc(path: String, l: EventListener<DocumentSnapshot>): ListenerRegistration {
        val entry = path to l
        docListeners += entry
        l.onEvent(snapshot(path), null)
        return ListenerRegistration { docListeners.remove(entry) }
    }

    internal fun listenCol(path: String, l: EventListener<QuerySnapshot>): ListenerRegistration {
        val entry = path to l
        colListeners += entry
        l.onEvent(query(path), null)
        return ListenerRegistration { colListeners.remove(entry) }
    }

    companion object {
        private val instances = PerApp { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instances.get()
    }
}

/**
 * document() makes ids of 20 hex characters, whereas Firestore's automatic ids draw on letters of
 * both cases and digits.
 */
class CollectionReference internal constructor(private val db: FirebaseFirestore, val path: String) {
    fun document(id: String) = DocumentReference(db, "$path/$id")

    /** A new document with a fresh id. */
    fun document() = document(UUID.randomUUID().toString().replace("-", "").take(20))

    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val ref = document()
        ref.set(data)
        return Tasks.forResult(ref)
    }

    fun get(): Task<QuerySnapshot> = Tasks.forResult(db.query(path))

    fun addSnapshotListener(l: EventListener<QuerySnapshot>): ListenerRegistration = db.listenCol(path, l)
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(name: String) = CollectionReference(db, "$path/$name")

    fun set(data: Map<String, Any?>): Task<Void?> = db.write(path) { old -> resolve(data, old) }

    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void?> =
        db.write(path) { old -> merge(old.orEmpty(), resolve(data, old)) }

    /** Changes the named fields of an existing document; fails on a missing one. */
    fun update(data: Map<String, Any?>): Task<Void?> {
        if (db.snapshot(path).data == null) {
            return Tasks.forException(FirebaseFirestoreException("No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND))
        }
        // Keys are taken literally, so a dotted field path such as "a.b" becomes a top-level
        // field, unlike Firestore, which updates the nested field.
        return db.write(path) { old -> old.orEmpty() + resolve(data, old) }
    }

    fun delete(): Task<Void?> = db.write(path) { null }

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(db.snapshot(path))

    fun addSnapshotListener(l: EventListener<DocumentSnapshot>): ListenerRegistration = db.listenDoc(path, l)

    private fun resolve(data: Map<String, Any?>, old: Map<String, Any?>?): Map<String, Any?> = data.mapValues { (k, v) ->
        when (v) {
            is FieldValue.ServerTimestamp -> Timestamp.now()
            is FieldValue.Increment -> when (val o = old?.get(k)) {
                is Long -> if (v.by is Long) o + v.by else o + v.by.toDouble()
                is Double -> o + v.by.toDouble()
                else -> v.by
            }
            is Map<*, *> -> @Suppress("UNCHECKED_CAST") resolve(v as Map<String, Any?>, old?.get(k) as? Map<String, Any?>)
            is Int -> v.toLong()
            else -> v
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun merge(old: Map<String, Any?>, new: Map<String, Any?>): Map<String, Any?> = old + new.mapValues { (k, v) ->
        val o = old[k]
        if (v is Map<*, *> && o is Map<*, *>) merge(o as Map<String, Any?>, v as Map<String, Any?>) else v
    }
}

class DocumentSnapshot internal constructor(path: String, data: Map<String, Any?>?) {
    val id: String = path.substringAfterLast('/')
    // typed as the real SDK's Java Map<String, Object>
    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>? = data as Map<String, Any>?
    val metadata = SnapshotMetadata()

    fun exists() = data != null
    /**
     * Only a top-level key is looked up; a dotted field path is not followed into nested maps as
     * Firestore does.
     */
    fun get(field: String): Any? = data?.get(field)
    fun getString(field: String): String? = get(field) as? String
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

/** Every write here is at once on the server, so no snapshot has pending writes. */
class SnapshotMetadata internal constructor() {
    fun hasPendingWrites() = false
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class SetOptions private constructor() {
    companion object {
        @JvmStatic
        fun merge() = SetOptions()
    }
}

sealed class FieldValue {
    internal object ServerTimestamp : FieldValue()
    internal class Increment(val by: Number) : FieldValue()

    companion object {
        @JvmStatic
        fun serverTimestamp(): FieldValue = ServerTimestamp

        @JvmStatic
        fun increment(l: Long): FieldValue = Increment(l)

        @JvmStatic
        fun increment(d: Double): FieldValue = Increment(d)
    }
}

class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {
    enum class Code { NOT_FOUND }
}
