/*
 * Keeps local theme, timeframe and chart-style prefs in two-way sync with one cloud document per
 * signed-in user. start hooks prefs.onChange so local edits are merge-written to the cloud, and
 * attaches a listener that applies remote values to prefs. The applying flag is set while remote
 * values are applied, so those changes are not pushed back. On the first snapshot, local values
 * fill any key the cloud lacks.
 */
package com.alnofen.app.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions

/**
 * Live cloud sync of the chart prefs under users/{uid}/prefs/app.
 * No-op when signed out.
 */
class AccountPrefsSync(
    private val prefs: AppPrefs,
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance(),
) {
    private var reg: ListenerRegistration? = null
    private var uid: String? = null
    private var applying = false

    private fun doc(u: String) = db.collection("users").document(u).collection("prefs").document("app")

    /** Attach when [u] becomes signed-in (null on sign-out); re-attach per uid. */
    fun start(u: String?) {
        // The same uid, including null twice, is a no-op, so repeated auth events keep the current
        // listener.
        if (u == uid) return
        stop()
        uid = u
        if (u == null) return
        prefs.onChange = { id, value -> if (!applying) push(id, value) }
        var first = true
        reg = doc(u).addSnapshotListener { snap, err ->
            if (err != null || snap == null || snap.metadata.hasPendingWrites()) return@addSnapshotListener
            @Suppress("UNCHECKED_CAST")
            val v = snap.get("v") as? Map<String, Any?> ?: emptyMap()
            val theme = AccountPrefsCodec.themeOf(v)
            val tf = AccountPrefsCodec.tfOf(v)
            val style = AccountPrefsCodec.styleOf(v)
            applying = true // apply remote -> don't echo it back
            try {
                if (theme != null && theme != prefs.theme.value) prefs.setTheme(theme)
                if (tf != null && tf != prefs.defaultTf.value) prefs.setDefaultTf(tf)
                if (style != null && style != prefs.chartStyle.value) prefs.setChartStyle(style)
            } finally { applying = false }
            // first belongs to this start call, so seeding runs again after each re-attach.
            if (first) {
                first = false // seed the cloud with what we have for any key it lacks
                if (theme == null) AccountPrefsCodec.themeValue(prefs.theme.value)?.let { push("theme", it) }
                if (tf == null && prefs.hasDefaultTf()) {
                    push("mobileDefaultTf", prefs.defaultTf.value.name)
                }
                if (style == null) prefs.chartStyle.value?.let { push("mobileChartStyle", it) }
            }
        }
    }

    private fun push(id: String, value: String) {
        val u = uid ?: return
        // A merge write changes only this one key's value and timestamp, plus updatedAt.
        doc(u).set(AccountPrefsCodec.body(id, value, FieldValue.serverTimestamp()), SetOptions.merge())
    }

    fun stop() {
        reg?.remove(); reg = null; uid = null; prefs.onChange = null
    }
}
