package com.alnofen.app.ui.home

import com.alnofen.app.R

/** The four products and their card titles, subtitles and icons. */
enum class Product(val title: String, val sub: String, val icon: Int) {
    /**
     * Declaration order sets ordinal and entries order; icon holds a drawable resource id.
     */
    KRONOS("Kronos", "Replay", R.drawable.product_kronos),
    OMEGA("Omega", "Gamma", R.drawable.product_omega),
    MENTIS("Mentis", "Learning", R.drawable.product_mentis),
    NEMESIS("Nemesis", "Journal", R.drawable.product_nemesis),
}
