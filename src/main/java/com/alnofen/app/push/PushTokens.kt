package com.alnofen.app.push

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await

object PushTokens {
    private const val PREFS = "tz_push"
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** True once Firebase has been initialized; checked at every callsite so
     *  push is a clean no-op otherwise. */
    private val ready: Boolean get() = runCatching { FirebaseApp.getInstance() }.isSuccess

    /** Register the current device token to the signed-in user. Idempotent;
     *  no-op when Firebase is uninitialized. */
    suspend fun sync(c: Context, token: String? = null) {
        if (!ready) return
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        // Fetching the token can throw; nothing here catches it, so the caller must.
        val t = token ?: FirebaseMessaging.getInstance().token.await()
        val fs = FirebaseFirestore.getInstance()
        // The token is the document id, so repeat calls overwrite one document and refresh
        // createdAt rather than adding duplicates.
        fs.collection("pushTokens").document(t).set(
            mapOf(
                "uid" to uid,
                "token" to t,
                "userAgent" to "AlnoFen Android 2.1.0 (API ${Build.VERSION.SDK_INT})",
                "createdAt" to FieldValue.serverTimestamp(),
            )
        ).await()
        // Drop the previous registration if the token rotated — the old doc
        // would otherwise linger.
        val prev = prefs(c).getString("token", null)
        // This is reached only after the write above succeeds, so a failed write leaves the old
        // token stored and it is retried on the next sync.
        prefs(c).edit().putString("token", t).apply()
        // A failed delete is ignored; the old token is already overwritten locally, so the delete
        // is never retried.
        if (prev != null && prev != t) runCatching { fs.collection("pushTokens").document(prev).delete().await() }
    }

    /** Unregister this device's token so a push can't be sent to a user who's
     *  no longer on the device. */
    suspend fun forget(c: Context) {
        if (!ready) return
        val t = prefs(c).getString("token", null) ?: return
        // A failed delete is swallowed, and the local token is cleared either way.
        runCatching { FirebaseFirestore.getInstance().collection("pushTokens").document(t).delete().await() }
        prefs(c).edit().remove("token").apply()
    }

    /** Pre-API-33 has no runtime permission concept, so treat it as granted. */
    fun canNotify(c: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
}
