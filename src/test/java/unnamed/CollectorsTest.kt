/*
 * Drives collector and launcher classes directly with hand-made flows and a recording sink. got
 * holds everything sink receives and is cleared between parts of a test. The tests cover
 * forwarding only changed values, aborting on the first match, counting presses, ripple and
 * state-layer alpha animation, offset animation, and launchers that start collectors on a flow or
 * on an interaction source.
 */
package unnamed

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CollectorsTest {
    private val got = ArrayList<Any?>()
    private val sink = object : FlowCollector<Any?> {
        override suspend fun emit(value: Any?) {
            got += value
        }
    }

    @Test
    fun transformerPassesChangesAndFirstMatchEnds() = runBlocking {
        // Consecutive duplicates are dropped, leading nulls included: null, null, 1, 1, 2, 1 gives
        // null, 1, 2, 1. The last 1 passes because it differs from the 2 before it.
        flowOf(null, null, 1, 1, 2, 1).collect(FlowTransformer(ValueRef(), sink))
        assertEquals(listOf(null, 1, 2, 1), got)
        val found = ValueRef()
        val c = FirstMatchCollector({ it as Int > 1 }, found)
        // Collection stops with an AbortFlowException owned by this collector, after the first
        // value above 1, which is 2, is stored.
        val e = runCatching { flowOf(1, 2, 3).collect(c) }.exceptionOrNull() as AbortFlowException
        assertSame(c, e.owner)
        assertEquals(2, found.value)
    }

    @Test
    fun rippleCollectors() = runBlocking {
        val pressed = MutableStateRef(false)
        val p = PressStateCollector(ArrayList(), pressed)
        val a = Press()
        val b = Press()
        // Two presses are pending. Releasing one leaves pressed true; releasing both makes it
        // false.
        p.emit(a)
        p.emit(b)
        p.emit(Release(a))
        assertEquals(true, pressed.value)
        p.emit(Release(b))
        assertEquals(false, pressed.value)

        val seen = ArrayList<RippleInteraction>()
        val node = object : RippleNode(null, AlphaSource { null }) {
            override fun addRipple(interaction: RippleInteraction) {
                seen += interaction
            }
        }
        val plain = RippleInteraction()
        // plain is emitted once before and once after hasValidSize is set, and it ends up once in
        // pendingInteractions and reaches addRipple once.
        InteractionCollector(node, this).emit(plain)
        node.hasValidSize = true
        InteractionCollector(node, this).emit(plain)
        assertEquals(listOf(plain), node.pendingInteractions)
        assertEquals(listOf(plain), seen)
        // alpha `at` ms after the interaction (tween lower bounds), then when done
        suspend fun hit(x: Interaction, at: Long = 0): List<Any?> {
            var mid: Any? = null
            coroutineScope {
                InteractionCollector(node, this).emit(x)
                delay(at)
                mid = node.stateLayer!!.animatedAlpha!!.value
            }
            return listOf(mid, node.stateLayer!!.animatedAlpha!!.value)
        }
        val hover = HoverEnter()
        // Hover settles at 0.08, press at 0.1 and drag at 0.16, and exit, release and stop return
        // to 0. The mid values differ from these targets, so those changes are animated rather
        // than set at once.
        assertEquals(0.08F, hit(hover)[1])
        val layer = node.stateLayer
        assertEquals(0F, hit(HoverExit(hover))[1])
        val press = Press()
        hit(press, 20).let { assertNotEquals(0.1F, it[0]); assertEquals(0.1F, it[1]) }
        assertEquals(0F, hit(Release(press))[1])
        val drag = DragStart()
        hit(drag, 20).let { assertNotEquals(0.16F, it[0]); assertEquals(0.16F, it[1]) }
        hit(DragStop(drag), 60).let { assertNotEquals(0F, it[0]); assertEquals(0F, it[1]) }
        // The state layer is created once and reused across all these interactions.
        assertSame(layer, node.stateLayer)
        assertTrue(node.redrawRequested)

        val anim = Animatable(Offset(0L), TwoWayConverter.FloatConverter, 0F, 0)
        coroutineScope {
            OffsetCollector(anim, this).emit(Offset(5L))
            // Inside coroutineScope the animation has only been launched, so the value is still 0.
            // It reaches 5 once the scope waits for its child.
            assertEquals(0L, (anim.value as Offset).packedValue)
        }
        assertEquals(5L, (anim.value as Offset).packedValue)
        OffsetCollector(anim, this).emit(Offset(5L or (7L shl 32)))
        assertEquals(5L or (7L shl 32), (anim.value as Offset).packedValue)
    }

    @Test
    fun launchers() = runBlocking {
        val owner = FlowOwner(flowOf(1, 1, 2))
        // Three runners are built, but owner ends up with two collectors. Invoking both records 0,
        // 1, 2, 1, 2.
        ActionRunner(owner, sink, 0)
        ActionRunner(owner, this, sink)
        ActionRunner(owner, this, sink)
        assertEquals(2, owner.collectors.size)
        owner.collectors.forEach { it.invokeSuspending(this) }
        assertEquals(listOf(0, 1, 2, 1, 2), got)

        got.clear()
        // replay = 1 keeps press for collectors that start later, and two sinks record it twice.
        val input: MutableInteractionSource = MutableSharedFlow(replay = 1)
        val press = Press()
        input.tryEmit(press)
        val scope = CoroutineScope(coroutineContext + Job())
        launchCollectors(scope, input, sink, sink)
        // One yield lets both collectors start before the scope is cancelled.
        yield()
        scope.cancel()
        assertEquals(listOf(press, press), got)

        val player = object : PlaybackOwner() {
            override suspend fun send(label: UpdateLabel, value: Long, token: Any) {
                got.add(listOf(label, value, token))
            }
        }
        val u = PlaybackUpdater(player)
        val label = UpdateLabel()
        got.clear()
        // Only the third update is sent, because sending needs enabled to be true and token to be
        // set. The value sent is the Offset's packed 3.
        u.update(label, Offset(1))
        player.enabled = true
        u.update(label, Offset(2))
        player.token = "t"
        u.update(label, Offset(3))
        assertEquals(listOf(listOf(label, 3L, "t")), got)

        val session = SessionOwner()
        val notes = ArrayList<Any?>()
        session.listener = EventCallback { notes += it }
        val cancelled = flow<Any?> { throw CancellationException() }
        fun launcher() = ScopedLauncher(session, MutableSharedFlow(), cancelled, sink, Press(), Press(), EventCallback {})
        // Launching in a live scope and in an already cancelled scope each add Notice.a. The
        // cancelled scope also rethrows CancellationException to the caller.
        launcher().launch(this)
        val dead = CoroutineScope(Job().apply { cancel() })
        assertTrue(runCatching { launcher().launch(dead) }.exceptionOrNull() is CancellationException)
        assertEquals(listOf(Notice.a, Notice.a), notes)
    }
}
