package com.alnofen.app.ui.nav

import androidx.compose.ui.graphics.vector.ImageVector
import com.alnofen.app.ui.common.TzIcons

/** Navigation tabs, each with its route, label and icon. */
enum class Tab(val route: String, val label: String, val icon: ImageVector) {
    /**
     * Tab.entries follows this declaration order; each entry fixes its route, label and icon
     * together.
     */
    HOME("home", "Home", TzIcons.home),
    CHARTS("charts", "Charts", TzIcons.charts),
    TRADE("trade", "Trade", TzIcons.trade),
    LEARN("learn", "Learn", TzIcons.learn),
    JOURNAL("journal", "Journal", TzIcons.journal),
}
