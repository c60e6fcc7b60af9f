package com.alnofen.app.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The settings that MainActivity reads from a fresh AppPrefs on every start are kept. */
@RunWith(RobolectricTestRunner::class)
class AppPrefsTest {
    private val ctx get() = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun themeTimeframeAndActiveListOutliveTheInstance() {
        AppPrefs(ctx).apply {
            setTheme(ThemeMode.DARK)
            setDefaultTf(Timeframe.entries.last())
            setActiveList("u1", "wl-2")
        }
        val again = AppPrefs(ctx)
        assertEquals(ThemeMode.DARK, again.theme.value)
        assertEquals(Timeframe.entries.last(), again.defaultTf.value)
        assertEquals("wl-2", again.activeList("u1"))
        // the active list is kept per account: a guest has none of its own yet
        assertNull(again.activeList(null))
    }
}
