/*
 * Derives from sign-in state and two answers, with null meaning unknown, whether to offer the
 * agreement and which status text to show.
 */
package com.alnofen.app.data

/** Plain-language futures data state. */
data class DataAccess(val signedIn: Boolean = false, val agreement: Boolean? = null, val current: Boolean? = null) {
    val offerAgreement get() = agreement == false && current != true
    /**
     * The first match wins: being signed out outranks everything, and current access outranks the
     * agreement answer.
     */
    val label get() = when {
        !signedIn -> "Futures update 10 min after the market. Sign in and sign the free data agreement for current data."
        current == true -> "Current futures data"
        agreement == true -> "Agreement signed. Checking your data access…"
        agreement == false -> "Futures update 10 min after the market. Sign the free data agreement for current data."
        else -> "Checking your data access…"
    }
}
