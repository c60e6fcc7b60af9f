package com.alnofen.app

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import com.google.firebase.FirebaseApp
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.StandInServer

/**
 * The start command (README): runs MainActivity under Robolectric on a phone screen 320dp wide with
 * the stand-ins, performs the steps of -Dsteps=..., and after the launch and each step writes a PNG of
 * every window to target/driver/ and prints the on-screen tree. Steps, separated by ';':
 * click:<tag, text or description>  type:<tag, text or description>=<text>  back  link:<tz_link path>
 * wait:<ms>  shot:<name>
 * Its name does not end in Test, so a plain `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// 320dp: wider, a dialog holding a text field never lets Compose go idle under Robolectric
@Config(qualifiers = "w320dp-h891dp-xhdpi")
class AppDriver {
    init {
        StandInServer.start()
        FirebaseApp.clearInstancesForTest()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val out = File("target/driver").apply { deleteRecursively(); mkdirs() }
    private var n = 0

    private fun node(key: String): SemanticsNodeInteraction {
        val ways = listOf(hasTestTag(key), hasText(key), hasContentDescription(key))
        // a node below the fold is scrolled into view first, in the column or list that holds it
        val any = ways.reduce { a, b -> a or b }
        val first = rule.onAllNodes(any)[0]
        if (!runCatching { first.isDisplayed() }.getOrDefault(false)) {
            runCatching { first.performScrollTo() }
            val lists = rule.onAllNodes(hasScrollToNodeAction())
            for (i in lists.fetchSemanticsNodes().indices) runCatching { lists[i].performScrollToNode(any) }
        }
        return rule.onNode(ways.firstOrNull { rule.onAllNodes(it).fetchSemanticsNodes().isNotEmpty() } ?: ways.last())
    }

    private fun shot(name: String) {
        rule.waitForIdle()
        val roots = rule.onAllNodes(isRoot())
        for (i in 0 until roots.fetchSemanticsNodes().size) {
            val f = File(out, "%02d-%s%s.png".format(n, name, if (i == 0) "" else "-window$i"))
            f.outputStream().use { roots[i].captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("[driver] wrote ${f.absolutePath}")
            println(roots[i].printToString(maxDepth = Int.MAX_VALUE))
        }
        n++
    }

    @Test
    fun drive() {
        shot("start")
        for (step in System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("[driver] step: $step")
            val (verb, arg) = step.substringBefore(':') to step.substringAfter(':', "")
            when (verb) {
                "click" -> node(arg).performClick()
                "type" -> node(arg.substringBefore('=')).performTextInput(arg.substringAfter('='))
                "back" -> rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
                "link" -> rule.runOnUiThread {
                    MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
                        .apply { isAccessible = true }.invoke(rule.activity, Intent().putExtra("tz_link", arg))
                }
                "wait" -> repeat((arg.toLong() / 100).toInt()) {
                    rule.mainClock.advanceTimeBy(100)
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                }
                "shot" -> { shot(arg.ifEmpty { "shot" }); continue }
                else -> error("unknown step '$step'")
            }
            shot(verb + "-" + arg.replace(Regex("[^A-Za-z0-9]+"), "_").take(30))
        }
    }
}
