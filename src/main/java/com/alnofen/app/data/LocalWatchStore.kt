/*
 * Keeps guest watchlists in private shared preferences under the key "guest", as one JSON array of
 * objects with id, name, items and shared. A StateFlow is loaded from disk at construction and
 * replaced after every write, so collectors of lists see each change. save and remove build a new
 * list from the current state and hand it to write.
 */
package com.alnofen.app.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Guest watchlists kept as a JSON array in shared preferences. */
class LocalWatchStore(ctx: Context) : WatchStore {
    private val prefs: SharedPreferences = ctx.getSharedPreferences("tz_watchlists", Context.MODE_PRIVATE)
    /**
     * Declared after prefs because read() uses prefs while the object is being built.
     */
    private val state = MutableStateFlow(read())
    override val lists: Flow<List<Watchlist>> = state

    /**
     * Any bad entry, such as one without an id, turns the whole result into an empty list. A
     * missing name becomes "Watchlist" and a missing shared flag becomes false.
     */
    private fun read(): List<Watchlist> = runCatching {
        val a = Json.parseToJsonElement(prefs.getString("guest", "[]") ?: "[]").jsonArray
        a.map { e ->
            val o = e.jsonObject
            Watchlist(
                id = o["id"]!!.jsonPrimitive.content,
                name = o["name"]?.jsonPrimitive?.contentOrNull ?: "Watchlist",
                items = o["items"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList(),
                shared = o["shared"]?.jsonPrimitive?.booleanOrNull ?: false,
            )
        }
    }.getOrDefault(emptyList())

    private fun write(v: List<Watchlist>) {
        prefs.edit().putString("guest", JsonArray(v.map { w ->
            JsonObject(mapOf(
                "id" to JsonPrimitive(w.id), "name" to JsonPrimitive(w.name),
                "items" to JsonArray(w.items.map { JsonPrimitive(it) }), "shared" to JsonPrimitive(w.shared),
            ))
        }).toString()).apply()
        // The StateFlow updates at once, while apply() saves to disk in the background.
        state.value = v
    }

    override suspend fun save(l: Watchlist) {
        val v = state.value
        // Example: with [a, b], saving a list with b's id gives [a, b'], and saving one with a new
        // id c gives [a, b, c].
        write(if (v.any { it.id == l.id }) v.map { if (it.id == l.id) l else it } else v + l)
    }

    /**
     * An unknown id leaves the lists unchanged but still rewrites them.
     */
    override suspend fun remove(l: Watchlist) = write(state.value.filter { it.id != l.id })
}
