package com.alnofen.app.data

/** The supported GEX futures with their "api" symbol and price decimals. */
enum class GexMarket(val fut: String, val api: String, val decimals: Int) {
    /**
     * fut must match the key under "futures" in the GEX payload, or parseGex returns null.
     */
    MNQ("MNQ", "QQQ", 2),
    MES("MES", "SPX", 2),
    MGC("MGC", "GLD", 1),
}
