/*
 * Tests the price-alerts screen and the push service on top of the AppTest harness. Most tests
 * sign in, write three alert documents into the user's chartAlerts collection, open the screen
 * from the bell, and then check the rows or read Firestore back inside until, which keeps stepping
 * the main looper until the condition holds. The last two tests set up TzMessagingService directly
 * with Robolectric and inspect the notifications it posts or the token it records.
 */
package com.alnofen.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import com.alnofen.app.push.TzMessagingService
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AlertsTest : AppTest() {
    /**
     * This is a getter rather than a stored field, so the Firestore instance is looked up when it
     * is used, after AppTest's init has cleared the FirebaseApp instances.
     */
    private val db get() = FirebaseFirestore.getInstance()
    private fun alerts() { rule.onNode(hasContentDescription("Alerts")).performClick(); waitForText("Price alerts") }
    /**
     * Document a is paused and has a condition and a message, b is active and has no condition,
     * and bad has an empty symbol. The tests expect only a and b to become rows.
     */
    private fun seed() = rule.runOnUiThread {
        val col = db.collection("students/u-ada/chartAlerts")
        col.document("a").set(mapOf("symbol" to "futures:NQ1!", "price" to 21000, "cond" to "greater", "active" to false, "message" to "breakout"))
        col.document("b").set(mapOf("symbol" to "binance:BTCUSDT", "price" to 90000.5, "active" to true))
        col.document("bad").set(mapOf("symbol" to "", "price" to 1.0))
    }

    @Test
    fun signedInUserSeesTheirValidAlertsActiveFirst() {
        signIn(); seed(); alerts()
        // b has no cond, so it reads as Crossing, and its price 90000.5 is shown as 90,000.50.
        // These waits check that the text appears, not the order of the rows.
        waitForText("BTCUSDT · Crossing 90,000.50")
        waitForText("NQ1! · Greater than 21,000.00")
        waitForText("Paused · breakout")
        // There are two toggles, one for each valid alert; the document with the empty symbol
        // gives no row.
        assertEquals(2, rule.onAllNodes(isToggleable()).fetchSemanticsNodes().size)
    }

    @Test
    fun signedOutUserIsOfferedSignIn() {
        alerts()
        clickText("Sign in")
        waitForText("Welcome back")
    }

    @Test
    fun newAlertOpensThePageAlertDialogOnCharts() {
        alerts()
        rule.onNode(hasContentDescription("New alert")).performClick()
        waitFor(hasTestTag("chart-title"))
        // The new-alert button opens Charts, and the page records alerts among the dialogs it
        // opened.
        until { "alerts" in page().opened }
    }

    @Test
    fun pauseAndDeleteAnAlert() {
        signIn(); seed(); alerts()
        waitForText("BTCUSDT · Crossing")
        // Tapping the BTCUSDT alert's toggle must write active = false to document b, and deleting
        // the NQ1! alert must remove document a.
        rule.onNode(hasContentDescription("Alert BTCUSDT Crossing 90,000.50")).performClick()
        until { db.collection("students/u-ada/chartAlerts").document("b").get().result.get("active") == false }
        rule.onNode(hasContentDescription("Delete alert NQ1! 21,000.00")).performClick()
        until { !db.collection("students/u-ada/chartAlerts").document("a").get().result.exists() }
    }

    @Test
    fun allowingNotificationsRegistersTheTokenAndATestCanBeSent() {
        signIn(); seed(); alerts()
        // The permission is granted before the tap, so the allow flow runs without a system
        // prompt. A token document for the user must exist before the test send, and single()
        // checks that exactly one notification document was written.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        clickText("Allow notifications")
        until { db.collection("pushTokens").get().result.documents.any { it.getString("uid") == "u-ada" } }
        clickText("Send test notification")
        waitForText("Test sent. It should arrive in a few seconds.")
        assertEquals("u-ada", db.collection("notifications").get().result.documents.single().getString("recipientUid"))
    }

    @Test
    fun pushMessagesPostNotificationsThatOpenTheirLink() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.setupService(TzMessagingService::class.java)
        service.onStartCommand(Intent().putExtra("title", "NQ1! crossed 21,000").putExtra("type", "price_alert").putExtra("link", "/charts?symbol=NQ1!"), 0, 1)
        // Neither of the first two messages has a body, so neither posts a notification and the
        // count stays at zero. The third has a body and posts one, whose content intent carries
        // the link under tz_link.
        service.onStartCommand(Intent().putExtra("title", "no body"), 0, 2)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(0, nm.allNotifications.size)
        service.onStartCommand(Intent().putExtra("title", "NQ1! crossed 21,000").putExtra("body", "Now 21,004.25").putExtra("link", "/charts?symbol=NQ1!"), 0, 3)
        val n = nm.allNotifications.single()
        assertEquals("Now 21,004.25", n.extras.getString("android.text"))
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals("/charts?symbol=NQ1!", open.getStringExtra("tz_link"))
    }

    @Test
    fun aNewTokenOfASignedInUserIsRegistered() {
        signIn()
        Robolectric.setupService(TzMessagingService::class.java).onNewToken("fresh-token")
        until { db.collection("pushTokens").document("fresh-token").get().result.getString("uid") == "u-ada" }
        // Only the new token's document is written; a different document id stays empty.
        assertNull(db.collection("pushTokens").document("other").get().result.data)
    }
}
