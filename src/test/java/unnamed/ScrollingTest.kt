/*
 * Checks scrolling by recording every scrollBy call: a packed offset sent to one axis, an animated
 * value summed into an accumulator, and mouse-wheel events through ScrollFlinger.flingAndSettle.
 * wheel sets the cases up: an event queued in the flinger's channel before it starts, one sent
 * during the first scroll, the immediate flag, and a missing dispatcher scope. It returns the
 * scrolls and the velocity passed to the release callback, or null when none was.
 */
package unnamed

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScrollingTest {
    /**
     * Takes every delta in full, so the deltas sum exactly; onScroll lets a test act during a
     * scroll.
     */
    private class Recorder : ScrollingScope {
        val calls = ArrayList<Float>()
        var onScroll: () -> Unit = {}
        override fun scrollBy(pixels: Float): Float {
            calls += pixels
            onScroll()
            return pixels
        }
    }

    private fun vertical(r: Recorder, reverse: Boolean = false) = ScrollLogic(ScrollAxis.Vertical, reverse, r)

    @Test
    fun scrollPositionScrollsByPackedOffset() {
        // From the offset 1, -1 the vertical axis scrolls the second part and the horizontal the
        // first.
        for ((axis, expected) in listOf(ScrollAxis.Vertical to -1f, ScrollAxis.Horizontal to 1f)) {
            val r = Recorder()
            val host = ScrollableHost(ScrollLogic(axis, false, r))
            runBlocking { ScrollPositionCoroutine(host, 1f, -1f, null).invokeSuspending(this) }
            assertEquals(expected, r.calls.sum(), 1e-4f)
        }
    }

    @Test
    fun variantOneAnimatesAxisComponentIntoAccumulator() {
        val r = Recorder()
        val consumed = FloatAccumulator()
        // Only the vertical 40 is used; reversed, the scrolls go -40 while the accumulator counts
        // 40, over more than one step.
        val block = ValueAnimCoroutine(vertical(r, true), OffsetPacking.pack(5f, 40f), consumed, null, 1)
        runBlocking { block.invokeSuspending(r) }
        assertEquals(40f, consumed.value, 1e-3f)
        assertEquals(-40f, r.calls.sum(), 1e-3f)
        assertTrue(r.calls.size > 1)
    }

    private fun wheel(y: Float, threshold: Float, queued: Float? = null, next: Float? = null, immediate: Boolean = false, attached: Boolean = true): Pair<List<Float>, Long?> {
        val r = Recorder()
        var released: Long? = null
        runBlocking {
            val logic = vertical(r)
            // With attached false the factory gives no scope; the release callback records the
            // velocity.
            val dispatcher = ScrollDispatcher(ScrollAttachment(ScopeFactory { if (attached) this else null })) { released = it }
            val flinger = ScrollFlinger(logic, ScrollCallbacks(), DispatcherRef(dispatcher), ScrollConfig())
            val channel = flinger.cacheFile as Channel<Any?>
            if (queued != null) channel.trySend(WheelEvent(OffsetPacking.pack(0f, queued), 10, false))
            var follow = next
            // The follow-up event is sent once, during the first scroll, then cleared.
            r.onScroll = { follow?.let { channel.trySend(WheelEvent(OffsetPacking.pack(0f, it), 20, false)) }; follow = null }
            ScrollFlinger.flingAndSettle(flinger, logic, WheelEvent(OffsetPacking.pack(0f, y), 0, immediate), threshold, 1f)
        }
        return r.calls to released
    }

    @Test
    fun wheelMergesQueuedFollowsNextAndFlingsTrackedVelocity() {
        // The queued 5 merges with the first 10 into one scroll of 15; 5+20 over the 20 ms from
        // the first event gives 25 / 0.02 = 1250.
        val (calls, released) = wheel(10f, 100f, queued = 5f, next = 20f)
        assertEquals(listOf(15f, 20f), calls)
        // deltas 5 and 20 after the first point, over 20 ms
        assertEquals(OffsetPacking.pack(0f, 1250f), released)
    }

    @Test
    fun wheelAnimatesLargeDeltaInThresholdStepsAndFollowsEventDuringIt() {
        // Above the 40 threshold the 100 is animated, starting with a step of 40, and the 30 sent
        // during it is added, 130 in all; 30 / 0.02 gives 1500.
        val (calls, released) = wheel(100f, 40f, next = 30f)
        assertEquals(40f, calls[0])
        assertEquals(130f, calls.sum(), 1e-3f)
        assertEquals(OffsetPacking.pack(0f, 1500f), released)
    }

    @Test
    fun wheelImmediateDerivedVelocityNegligibleAndDetached() {
        // Immediate scrolls the whole 100 in one call despite the 40 threshold.
        assertEquals(listOf(100f) to OffsetPacking.pack(0f, 1000f), wheel(100f, 40f, immediate = true))
        // A delta of 0.2 scrolls nothing and hands on no velocity.
        val (calls, released) = wheel(0.2f, 40f)
        assertTrue(calls.isEmpty())
        assertNull(released)
        val e = assertThrows(IllegalStateException::class.java) { wheel(10f, 40f, attached = false) }
        assertTrue(e.message!!.contains("attach dispatcher"))
    }

    @Test
    fun wheelAnimationThatFailsStopsRunning() {
        val r = Recorder().apply { onScroll = { error("stop") } }
        val logic = vertical(r)
        val flinger = ScrollFlinger(logic, ScrollCallbacks(), DispatcherRef(ScrollDispatcher(ScrollAttachment(ScopeFactory { null })) {}), ScrollConfig())
        assertThrows(IllegalStateException::class.java) {
            runBlocking { ScrollFlinger.flingAndSettle(flinger, logic, WheelEvent(OffsetPacking.pack(0f, 10f), 0, false), 40f, 1f) }
        }
        // The call ends in an IllegalStateException, and the flinger must not be left running.
        assertFalse(flinger.isRunning)
    }
}
