package com.alnofen.app.ui.trade

/** Tabs of the trade panel, each with its display label. */
enum class PanelTab(val label: String) {
    /**
     * Declaration order fixes each tab's ordinal and the order of entries.
     */
    SCALP("Scalp"), DOM("DOM"), ORDER("Order")
}
