package com.alnofen.app

import com.alnofen.app.ui.common.TopNotes

/** Shows the notice that a trade was saved. */
fun showTradeSavedNote(snack: TopNotes) {
    // Fixed text, so every caller shows the same saved notice.
    snack.show("Trade saved.")
}
