/*
 * Fills in the accessibility semantics for one wheel entry. It is marked selected, with the state
 * "Selected", only when its index equals selectedIndex.
 */
package com.alnofen.app.ui.chart

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription

internal class WheelItemSemantics(
    private val index: Int,
    private val selectedIndex: Int,
    private val what: String,
    private val label: (Any?) -> Any?,
    private val item: Any?,
) : (SemanticsPropertyReceiver) -> Unit {

    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.selected = index == selectedIndex
        semantics.stateDescription = if (index == selectedIndex) "Selected" else ""
        // The label's result goes through toString in the template, so what "Hour" with a label
        // result of 5 gives "Hour 5".
        semantics.contentDescription = "$what ${label(item)}"
    }
}
