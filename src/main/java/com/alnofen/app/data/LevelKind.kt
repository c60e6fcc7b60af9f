package com.alnofen.app.data

/** Kind of a chart level; [label] is its display text. */
enum class LevelKind(val label: String) {
    /**
     * Labels are display text; editing them changes captions, not the enum constants.
     */
    CALL_WALL("Call wall"),
    ZERO_GAMMA("Zero gamma"),
    SPOT("Spot"),
    PUT_WALL("Put wall"),
    IV_HI("Expected high (68%)"),
    IV_LO("Expected low (68%)"),
}
