package com.alnofen.app.auth

/** One client-agnostic identity shape the app consumes everywhere. */
data class TzUser(
    val uid: String,
    val email: String?,
    val displayName: String?,
    val emailVerified: Boolean,
    val photoUrl: String? = null,
) {
    /** Profile initials — first+last on a full name, first letter of a
     *  single word, else the email's first letter, or "?". */
    val initials: String get() {
        // A blank or whitespace-only name leaves no words, so the initials fall back to the email.
        val p = displayName?.trim()?.split(Regex("\\s+"))?.filter { it.isNotEmpty() } ?: emptyList()
        val s = when {
            // With two or more words, take the first letters of the first and last words, e.g.
            // "ada b lovelace" gives "AL".
            p.size >= 2 -> "" + p.first()[0] + p.last()[0]
            p.size == 1 -> p[0].take(1)
            else -> email?.take(1) ?: "?"
        }
        return s.uppercase()
    }
}
