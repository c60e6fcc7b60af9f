package com.alnofen.app.push

/** Pure, testable helpers for Cloud Messaging (no Android framework). */

/** Alerts get a heads-up channel; everything else goes to the general channel. */
const val CH_ALERTS = "alerts"
const val CH_GENERAL = "general"

/**
 * A null type goes to the general channel; for example "price_alert" and "test" go to alerts,
 * "follow" to general.
 */
fun channelFor(type: String?): String =
    if (type != null && (type.endsWith("_alert") || type == "test")) CH_ALERTS else CH_GENERAL

/** The intent extra carrying an in-app route. */
const val EXTRA_LINK = "tz_link"

/** Accept only relative in-app routes (no protocol-relative or backslash
 *  forms), capped at 300 characters. */
fun safeLink(link: String?): String? =
    link?.takeIf { it.startsWith("/") && !it.startsWith("//") && '\\' !in it }?.take(300)
