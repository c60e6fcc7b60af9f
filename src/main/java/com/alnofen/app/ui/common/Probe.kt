package com.alnofen.app.ui.common

import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/** Names a part of a screen, so that the on-screen tree and the tests can find it. */
fun Modifier.probe(tag: String): Modifier = testTag(tag)
