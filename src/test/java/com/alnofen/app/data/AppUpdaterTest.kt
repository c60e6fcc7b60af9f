/*
 * Checks AppUpdater, built with installed version code 10, against manifest files served by
 * StandInServer. A newer release raises a banner, which stays dismissed for later instances until
 * a still newer release appears. A floor above 10 blocks the app, and a download goes to the
 * installer once installs are allowed. A download that is not a package fails, and repeat checks
 * within the interval do not fetch again. Each test builds its own updater; only the dismissal
 * carries over between instances.
 */
package com.alnofen.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** The updater as MainActivity builds it (installed version code 10), against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun server() = StandInServer.start()

    /**
     * The manifest name picks which file is served; version.json is the default release.
     */
    private fun updater(manifest: String = "version.json") = AppUpdater(ctx, 10, "https://app.example/app/$manifest")

    @Test
    fun newerReleaseShowsTheBannerUntilDismissedAndANewerOneShowsItAgain() = runBlocking {
        val u = updater()
        u.check()
        assertEquals(UpdateKind.BANNER, u.state.value.kind)
        assertEquals("2.2.0", u.state.value.release?.versionName)
        u.dismiss()
        assertEquals(UpdateKind.NONE, u.state.value.kind)
        // A new updater on the same manifest still shows NONE, so the dismissal is kept beyond one
        // instance.
        updater().apply { check() }.let { assertEquals(UpdateKind.NONE, it.state.value.kind) }
        // A manifest with a newer release brings the banner back despite the earlier dismissal.
        updater("version-12.json").apply { check() }.let { assertEquals(UpdateKind.BANNER, it.state.value.kind) }
    }

    @Test
    fun releaseWhoseFloorIsAboveTheInstalledVersionBlocks() = runBlocking {
        val u = updater("version-required.json")
        u.check()
        assertEquals(UpdateKind.BLOCKING, u.state.value.kind)
    }

    @Test
    fun downloadedPackageReachesTheInstallerOnceInstallsAreAllowed() = runBlocking {
        val u = updater()
        u.check()
        u.update()
        assertTrue(u.state.value.dl is Dl.Ready)
        // Installs are not allowed yet, so after the download the updater must ask for the
        // permission.
        assertTrue(u.state.value.needsPermission)
        val pm = shadowOf(ctx.packageManager)
        // Asking for the permission opens the system screen for unknown app sources.
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(ctx as android.app.Application).nextStartedActivity.action)
        pm.setCanRequestPackageInstalls(true)
        u.resumeInstall()
        // After permission is granted, resumeInstall must open exactly one installer session.
        assertEquals(1, ctx.packageManager.packageInstaller.allSessions.size)
        assertTrue(u.state.value.needsPermission.not())
    }

    @Test
    fun downloadThatIsNoPackageFails() = runBlocking {
        val u = updater("version-broken.json")
        u.check()
        u.update()
        // Dl.Failed is compared by equality, so the message must match word for word.
        assertEquals(Dl.Failed("The download is not an app package."), u.state.value.dl)
    }

    @Test
    fun checkDoesNotFetchAgainWithinItsInterval() = runBlocking {
        val u = updater()
        val n = StandInServer.requestCount
        // With an interval of 3,600,000 ms (one hour), the second call falls within it and sends
        // no request.
        u.check(3_600_000L)
        u.check(3_600_000L)
        assertEquals(n + 1, StandInServer.requestCount)
        // Without an interval argument the check fetches again, so the count rises to n + 2.
        u.check()
        assertEquals(n + 2, StandInServer.requestCount)
    }
}
