/*
 * Builds a fixed set of 24-unit line icons as Compose ImageVectors, one property per icon. Each
 * property passes a name and one or more SVG path strings to the private strokeIcon helper. The
 * helper parses each string with addPathNodes and adds it as a separate path. Every icon uses the
 * same look: black strokes 2 units wide with round caps and joins. The vectors are built once,
 * when TzIcons is first accessed.
 */
package com.alnofen.app.ui.common

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Hand-authored stroke icons built from SVG path data.
 */
internal object TzIcons {

    /**
     * Traced: the path starts at (3,11), rises to the roof peak at (12,3) and falls to (21,11). It
     * then runs down the wall, around a door opening between x=9 and x=15 from y=15 to the floor
     * at y=21, and z closes it back at (3,11).
     */
    val home: ImageVector = strokeIcon("home", "M3 11l9-8 9 8v10h-6v-6H9v6H3z")
    val charts: ImageVector = strokeIcon("charts", "M3 3v18h18", "M7 15l4-5 3 3 5-7")
    /**
     * Each M starts a new subpath within one path, which gives an up arrow on x=7 and a down arrow
     * on x=17.
     */
    val trade: ImageVector =
        strokeIcon("trade", "M7 4v16M3 8l4-4 4 4M17 20V4M13 16l4 4 4-4")
    val learn: ImageVector = strokeIcon("learn", "M2 9l10-5 10 5-10 5z", "M6 11v5c3 2 9 2 12 0v-5")
    val journal: ImageVector =
        strokeIcon("journal", "M5 3h12a2 2 0 0 1 2 2v16H7a2 2 0 0 1-2-2z", "M9 8h6M9 12h6")

    val menu: ImageVector = strokeIcon("menu", "M4 6h16M4 12h16M4 18h16")
    val bell: ImageVector = strokeIcon("bell", "M6 16V11a6 6 0 0 1 12 0v5l2 2H4zM10 21h4")
    val back: ImageVector = strokeIcon("back", "M15 5l-7 7 7 7")
    val forward: ImageVector = strokeIcon("forward", "M9 5l7 7-7 7")

    val close: ImageVector = strokeIcon("close", "M6 6l12 12M18 6L6 18")
    val expand: ImageVector = strokeIcon("expand", "M4 9V4h5M20 9V4h-5M4 15v5h5M20 15v5h-5")
    /**
     * Each dot is a full circle written as two half arcs. An SVG arc whose end point equals its
     * start draws nothing, so one arc cannot close a circle. person, search, key, settings and
     * help use the same form.
     */
    val more: ImageVector = strokeIcon(
        "more", "M12 4a1 1 0 1 0 0 2a1 1 0 1 0 0-2z",
        "M12 11a1 1 0 1 0 0 2a1 1 0 1 0 0-2z",
        "M12 18a1 1 0 1 0 0 2a1 1 0 1 0 0-2z",
    )
    val indicators: ImageVector = strokeIcon("indicators", "M3 17l5-6 4 3 8-9")
    val pencil: ImageVector = strokeIcon("pencil", "M4 20l4-1L19 8l-3-3L5 16z")

    val plus: ImageVector = strokeIcon("plus", "M12 5v14M5 12h14")
    val minus: ImageVector = strokeIcon("minus", "M5 12h14")
    val chevronDown: ImageVector = strokeIcon("chevron-down", "M6 9l6 6 6-6")
    val check: ImageVector = strokeIcon("check", "M5 12l5 5L20 7")
    val person: ImageVector =
        strokeIcon("person", "M12 4a4 4 0 1 0 0 8a4 4 0 1 0 0-8z", "M4 20c1.5-3.5 4.5-5 8-5s6.5 1.5 8 5")
    /**
     * The lens is centred at (11,11) with radius 7. The handle ends at (16,16), about 7.07 from
     * the centre, so it stops just outside the rim.
     */
    val search: ImageVector = strokeIcon("search", "M11 4a7 7 0 1 0 0 14a7 7 0 1 0 0-14z", "M20 20l-4-4")
    val drag: ImageVector = strokeIcon("drag", "M5 9h14M5 15h14")
    val trash: ImageVector = strokeIcon("trash", "M4 7h16M9 7V4h6v3M6 7l1 13h10l1-13")

    val key: ImageVector =
        strokeIcon("key", "M8 10a4 4 0 1 0 0 8a4 4 0 1 0 0-8z", "M11 11l9-9M16 6l3 3M14 8l2 2")
    val settings: ImageVector = strokeIcon(
        "settings", "M12 9a3 3 0 1 0 0 6a3 3 0 1 0 0-6z",
        "M19 12a7 7 0 0 0-.1-1.2l2-1.6-2-3.4-2.4 1a7 7 0 0 0-2-1.2L14 3h-4l-.5 2.6a7 7 0 0 0-2 1.2l-2.4-1-2 3.4 2 1.6A7 7 0 0 0 5 12a7 7 0 0 0 .1 1.2l-2 1.6 2 3.4 2.4-1a7 7 0 0 0 2 1.2L10 21h4l.5-2.6a7 7 0 0 0 2-1.2l2.4 1 2-3.4-2-1.6A7 7 0 0 0 19 12z",
    )
    /**
     * The last string is a segment 0.01 units long, and its round caps make it show as a dot about
     * 2 units wide.
     */
    val help: ImageVector = strokeIcon(
        "help", "M12 3a9 9 0 1 0 0 18a9 9 0 1 0 0-18z",
        "M9.5 9.5a2.5 2.5 0 1 1 3.5 2.3c-.6.3-1 .8-1 1.5V14", "M12 17.5v.01",
    )
    val signOut: ImageVector = strokeIcon("sign-out", "M14 4h5v16h-5", "M10 8l-4 4 4 4M6 12h10")
    val shield: ImageVector = strokeIcon("shield", "M12 3l8 3v6c0 5-3.5 8-8 9-4.5-1-8-4-8-9V6z", "M9 12l2 2 4-4")
}

/** A 24-unit icon of round-capped 2-unit strokes, one path per SVG path string. */
private fun strokeIcon(name: String, vararg paths: String): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply {
        // Each string becomes its own path with no fill, so closed shapes such as home draw only
        // their outlines.
        paths.forEach { d ->
            addPath(
                addPathNodes(d),
                fill = null,
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }.build()
