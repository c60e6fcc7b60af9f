/*
 * Drives FrameStore.apply with JSON frames built by frame(): a delta reaching past the stored bars
 * is refused and sets needFull, every later delta is then refused too until a full frame lands,
 * and a full frame for another key replaces the scene, its models' fills included.
 */
package com.alnofen.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The native chart's full / delta frame rules. */
class FrameStoreTest {
    /**
     * Every frame claims n = 3 bars, and t counts up from off, so off 2 with two closes gives t
     * [2, 3]. Kotlin's list text, such as [1.0, 2.0], is valid JSON.
     */
    private fun frame(full: Boolean, key: String, off: Int, closes: List<Double>, model: String) =
        """{"ready":true,"full":$full,"key":"$key","n":3,"bars":{"off":$off,"t":${closes.indices.map { it + off }},""" +
            """"o":$closes,"h":$closes,"l":$closes,"c":$closes,"v":${closes.map { 1 }}},"models":[$model]}"""
    private val withFill = """{"id":"m","title":"EMA","s":[{"id":"s","v":[1,2,3]}],"fills":[{"a":0,"b":1,"c":"#ff0000"}]}"""
    private val tail = """{"id":"m","s":[{"same":true}]}"""

    @Test
    fun aRejectedDeltaHoldsLaterDeltasOffUntilAFullFrame() {
        val store = FrameStore()
        val first = store.apply(frame(true, "NQ|5", 0, listOf(1.0, 2.0, 3.0), withFill))!!
        // a delta past the end of the bars is rejected
        assertSame(first, store.apply(frame(false, "NQ|5", 2, listOf(4.0, 5.0), tail)))
        assertTrue(store.needFull)
        // This delta fits (one bar at index 2), so only needFull refuses it; after the next full
        // frame the same delta turns c[2] from 9.0 into 5.0.
        assertSame(first, store.apply(frame(false, "NQ|5", 2, listOf(6.0), tail)))
        val full = store.apply(frame(true, "NQ|5", 0, listOf(7.0, 8.0, 9.0), withFill))!!
        assertEquals(9.0, full.bars.c[2], 0.0)
        assertEquals(5.0, store.apply(frame(false, "NQ|5", 2, listOf(5.0), tail))!!.bars.c[2], 0.0)
    }

    @Test
    fun aFullFrameTakesNothingFromTheSceneBefore() {
        val store = FrameStore()
        store.apply(frame(true, "NQ|5", 0, listOf(1.0, 2.0, 3.0), withFill))
        val other = store.apply(frame(true, "ES|5", 0, listOf(4.0, 5.0, 6.0), """{"id":"m","title":"EMA","s":[{"id":"s","v":[1,2,3]}]}"""))!!
        assertEquals("ES|5", other.key)
        assertTrue(other.models.single().fills.isEmpty())
    }
}
