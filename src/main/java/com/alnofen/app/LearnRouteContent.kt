/*
 * Renders the learning screen for a navigation route from the learn view model's state, sending
 * chapter taps to the web opener and sign-in taps to the navigation controller.
 */
package com.alnofen.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.alnofen.app.data.Chapter
import com.alnofen.app.ui.m4.LearnActions
import com.alnofen.app.ui.m4.LearnContent
import com.alnofen.app.ui.m4.LearnViewModel

/** learn route content. */
internal class LearnRouteContent(
    private val learnVm: LearnViewModel,
    private val openWeb: (String) -> Unit,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
    ) {
        val st by learnVm.state.collectAsState()
        LearnContent(
            st,
            LearnActions(
                onChapter = { ch: Chapter -> openWeb("/chapter.html?ch=${ch.num}") },
                onSignIn = { nav.navigate("signin") },
            ),
        )
    }
}
