/*
 * Exercises the data-layer repositories directly against FirebaseAuth and Firestore, without any
 * screens. Covered are alert filtering, ordering and edits, push-token registration per user,
 * publishing shared watchlists, journal counters and their sign-in rule, and the friendly sign-in
 * error texts. The @Before step clears the Firebase instances and builds a new AuthRepository, and
 * each test signs in itself when it needs a user. Every write is awaited before the result is
 * read.
 */
package com.alnofen.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.alnofen.app.auth.AuthRepository
import com.alnofen.app.push.PushTokens
import com.alnofen.app.ui.auth.SignInViewModel
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules of the repositories that stand on Firebase Auth, Firestore and FCM (their stand-ins here). */
@RunWith(RobolectricTestRunner::class)
class FirebaseRepositoriesTest {
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var auth: AuthRepository
    private val db get() = FirebaseFirestore.getInstance()

    @Before
    fun freshFirebase() {
        FirebaseApp.clearInstancesForTest()
        auth = AuthRepository(ctx)
    }

    /**
     * Splits at the last slash: "students/u-ada/chartAlerts/a" becomes collection
     * "students/u-ada/chartAlerts" and document "a".
     */
    private fun doc(path: String) = db.collection(path.substringBeforeLast('/')).document(path.substringAfterLast('/'))

    @Test
    fun alertsAreTheValidOnesActiveFirstAndFollowChanges() = runBlocking {
        // A null uid must give SignedOut at once, without reading Firestore.
        assertEquals(AlertsState.SignedOut, AlertsRepository().alerts(null).first())
        auth.signInEmail("ada@example.com", "lovelace1")
        val col = "students/u-ada/chartAlerts"
        // Alert a is inactive and uses an Int price. Alert b has no cond and alert c has the
        // unknown cond "odd". The three bad alerts have an empty symbol, a NaN price and no symbol
        // at all.
        doc("$col/a").set(mapOf("symbol" to "futures:NQ1!", "price" to 21000, "cond" to "greater", "active" to false)).await()
        doc("$col/b").set(mapOf("symbol" to "binance:BTCUSDT", "price" to 90000.5, "active" to true)).await()
        doc("$col/c").set(mapOf("symbol" to "futures:ES1!", "price" to 6000.0, "cond" to "odd", "active" to true)).await()
        doc("$col/bad1").set(mapOf("symbol" to "", "price" to 1.0)).await()
        doc("$col/bad2").set(mapOf("symbol" to "futures:GC1!", "price" to Double.NaN)).await()
        doc("$col/bad3").set(mapOf("price" to 5.0)).await()
        val repo = AlertsRepository()
        val ready = repo.alerts("u-ada").first { it is AlertsState.Ready } as AlertsState.Ready
        // The three bad alerts are dropped. The active alerts b and c come before the inactive a.
        assertEquals(listOf("b", "c", "a"), ready.alerts.map { it.id })
        // The unknown cond "odd" on alert c is read as "crossing".
        assertEquals("crossing", ready.alerts[1].cond)

        repo.setActive("a", true)
        repo.delete("b")
        val after = repo.alerts("u-ada").first { it is AlertsState.Ready } as AlertsState.Ready
        // After a is switched on and b is deleted, c and a remain and both are active.
        assertEquals(listOf("c", "a"), after.alerts.map { it.id })
        assertTrue(after.alerts.all { it.active })

        repo.sendTest()
        // The test notification must create exactly one document, addressed to the signed-in uid.
        val sent = db.collection("notifications").get().await().documents.single()
        assertEquals("u-ada", sent.getString("recipientUid"))
    }

    @Test
    fun pushTokenIsRegisteredForTheUserAndAReplacedOneIsDeleted() = runBlocking {
        PushTokens.sync(ctx, "t1")
        // With no user signed in, sync must write no document.
        assertNull("no user, no registration", doc("pushTokens/t1").get().await().data)
        auth.signInEmail("ada@example.com", "lovelace1")
        PushTokens.sync(ctx, "t1")
        assertEquals("u-ada", doc("pushTokens/t1").get().await().getString("uid"))
        PushTokens.sync(ctx, "t2")
        // A new token for the same user deletes the document of the one it replaces.
        assertNull(doc("pushTokens/t1").get().await().data)
        assertTrue(doc("pushTokens/t2").get().await().exists())
        // forget deletes the current token, t2.
        PushTokens.forget(ctx)
        assertFalse(doc("pushTokens/t2").get().await().exists())
    }

    @Test
    fun aSharedWatchlistIsPublishedAndTakenDownWhenUnshared() = runBlocking {
        auth.signInEmail("ada@example.com", "lovelace1")
        val store = CloudWatchStore("u-ada")
        val list = Watchlist("w1", "Swing", listOf("fx:EURUSD"), shared = true)
        store.save(list)
        assertEquals("u-ada", doc("watchlistShared/w1").get().await().getString("ownerUid"))
        // Unsharing removes the public copy but keeps the user's own copy under students.
        store.save(list.copy(shared = false))
        assertFalse(doc("watchlistShared/w1").get().await().exists())
        assertTrue(doc("students/u-ada/watchlists/w1").get().await().exists())
    }

    @Test
    fun journalEntryBumpsTheStudentCounters() = runBlocking {
        val repo = JournalRepository()
        // Adding without a user must throw SignInRequired before anything is written.
        assertTrue(runCatching { repo.add(mapOf("pnl" to 10.0)) }.exceptionOrNull() is SignInRequired)
        auth.signInEmail("alan@example.com", "turing1")
        repo.add(mapOf("date" to "2026-12-01", "instrument" to "NQ", "pnl" to -5.0))
        repo.add(mapOf("date" to "2026-12-02", "instrument" to "NQ", "pnl" to 12.5))
        val student = doc("students/u-alan").get().await()
        // The counter comes back as a Long. hasWinningTrade is true because the 12.5 entry is
        // positive, even though the other entry is −5.
        assertEquals(2L, student.get("journalEntryCount"))
        assertEquals(true, student.get("hasWinningTrade"))
        assertEquals(2, db.collection("students/u-alan/journal").get().await().documents.size)
    }

    @Test
    fun signInFailuresReadAsTheirFriendlyMessages() = runBlocking {
        suspend fun failure(email: String, password: String) =
            SignInViewModel.errorText(runCatching { auth.signInEmail(email, password) }.exceptionOrNull() as Exception)
        assertEquals("Incorrect password. Try again or reset it below.", failure("ada@example.com", "nope"))
        assertEquals("No account found with that email.", failure("nobody@example.com", "x"))
        assertEquals("That email address looks invalid.", failure("not-an-email", "x"))
        // Failed attempts must leave no signed-in user.
        assertNull(FirebaseAuth.getInstance().currentUser)
        auth.signInEmail("ada@example.com", "lovelace1")
        // The user flow must carry the display name of the account just signed in.
        assertEquals("Ada Lovelace", auth.user.first()?.displayName)
        auth.signOut()
        assertNull(auth.user.first())
    }
}
