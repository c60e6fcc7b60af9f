/*
 * Runs HttpQuoteRepository, DataAccessRepository and ChartAuthLink against a started
 * StandInServer, and checks their results against the server's own bars, its paid set and the
 * signed-in Firebase user.
 */
package com.alnofen.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.alnofen.app.auth.AuthRepository
import com.alnofen.app.auth.ChartAuthLink
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

/** The app's own repositories reach the stand-in server through the hosts file and trust store. */
@RunWith(RobolectricTestRunner::class)
class StandInServerReachTest {
    private lateinit var auth: AuthRepository

    @Before
    fun setUp() {
        StandInServer.start()
        FirebaseApp.clearInstancesForTest()
        auth = AuthRepository(ApplicationProvider.getApplicationContext<Context>())
    }

    @Test
    fun quotesForFuturesAndCryptoComeFromTheQuotesSiteAndBinance() = runBlocking {
        val repo = HttpQuoteRepository()
        val nq = repo.quote(symbolOf("futures:NQ1!"))
        // Index 4 of a bar row is its close, which is the price that a quote's last should match.
        val lastNq = StandInServer.bars("NQ1!", "15")!!.last()[4]
        assertEquals(lastNq, nq.last, 1e-9)
        assertNotNull(nq.prevClose)
        val btc = repo.quote(symbolOf("binance:BTCUSDT"))
        assertEquals(StandInServer.bars("BTCUSDT", "15")!!.last()[4], btc.last, 1e-9)
        assertTrue(btc.realtime)
    }

    @Test
    fun dataAccessIsUnpaidUnlessTheTestPaysForIt() = runBlocking {
        assertEquals(DataAccess(), DataAccessRepository().load())
        auth.signInEmail("ada@example.com", "lovelace1")
        assertEquals(false, DataAccessRepository().load().current)
        // paid is shared server state, so the finally block removes the uid even when the
        // assertion fails, and later tests stay unpaid.
        StandInServer.paid += "u-ada"
        try {
            assertEquals(true, DataAccessRepository().load().current)
        } finally {
            StandInServer.paid -= "u-ada"
        }
    }

    @Test
    fun chartHandOffGivesACustomTokenForTheSameUser() = runBlocking {
        auth.signInEmail("alan@example.com", "turing1")
        val token = ChartAuthLink().customToken()!!
        // Signing out first shows that the uid comes back from the custom token alone.
        auth.signOut()
        auth.signInToken(token)
        assertEquals("u-alan", FirebaseAuth.getInstance().currentUser?.uid)
    }
}
