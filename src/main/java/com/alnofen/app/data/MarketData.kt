package com.alnofen.app.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Market Data Agreement version. */
const val MDA_VERSION = "v1"

/** True when the student's market data agreement has the current version and is non-professional. */
fun agreementSigned(student: Map<String, Any>?): Boolean {
    val a = student?.get("marketDataAgreement") as? Map<*, *> ?: return false
    // The flag must be the boolean true; an older version or a missing flag counts as unsigned.
    return a["version"] == MDA_VERSION && a["nonProfessional"] == true
}

/** Reads the "admin" flag of a JSON body; null when missing or unparsable. */
fun parseRtAnswer(body: String?): Boolean? =
    runCatching {
        // A null, empty or non-object body fails to parse and yields null.
        Json.parseToJsonElement(body ?: "").jsonObject["admin"]?.jsonPrimitive?.booleanOrNull
    }.getOrNull()

/** Home/chart note on futures data access; null when signed out. */
fun homeDataNote(signedIn: Boolean, d: DataAccess, streaming: Boolean): String? =
    if (!signedIn) null else when {
        // The streaming case must come first, or the plain current case would hide it.
        d.current == true && streaming -> "Live futures data."
        d.current == true -> "Current futures data. Connecting to the live stream\u2026"
        // Without current access, an agreement still shows its label.
        d.agreement != null -> d.label
        else -> null
    }
