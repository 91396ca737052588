package unnamed

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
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
class ShortNamesTest {
    private val got = ArrayList<Any?>()
    private val sink = object : rz {
        override suspend fun f(value: Any?) {
            got += value
        }
    }

    @Test
    fun transformerPassesChangesAndFirstMatchEnds() = runBlocking {
        flowOf(null, null, 1, 1, 2, 1).collect(FlowTransformer(y01(0), sink))
        assertEquals(listOf(null, 1, 2, 1), got)
        val found = y01(0)
        val c = FirstMatchCollector({ it as Int > 1 }, found)
        val e = runCatching { flowOf(1, 2, 3).collect(c) }.exceptionOrNull() as f
        assertSame(c, e.a)
        assertEquals(2, found.e)
    }

    @Test
    fun rippleCollectors() = runBlocking {
        val pressed = MutableStateRef(false)
        val p = PressStateCollector(ArrayList(), pressed)
        val a = c00()
        val b = c00()
        p.f(a)
        p.f(b)
        p.f(d00(a))
        assertEquals(true, pressed.value)
        p.f(d00(b))
        assertEquals(false, pressed.value)

        val seen = ArrayList<cy0>()
        val node = object : m8(null, es { null }) {
            override fun y0(interaction: cy0) {
                seen += interaction
            }
        }
        val plain = cy0()
        InteractionCollector(node, this).f(plain)
        node.z = true
        InteractionCollector(node, this).f(plain)
        assertEquals(listOf(plain), node.A)
        assertEquals(listOf(plain), seen)
        // alpha `at` ms after the interaction (tween lower bounds), then when done
        suspend fun hit(x: u90, at: Long = 0): List<Any?> {
            var mid: Any? = null
            coroutineScope {
                InteractionCollector(node, this).f(x)
                delay(at)
                mid = node.w!!.c!!.d()
            }
            return listOf(mid, node.w!!.c!!.d())
        }
        val focus = o50()
        assertEquals(0.08F, hit(focus)[1])
        val layer = node.w
        assertEquals(0F, hit(p50(focus))[1])
        val press = c00()
        hit(press, 20).let { assertNotEquals(0.1F, it[0]); assertEquals(0.1F, it[1]) }
        assertEquals(0F, hit(d00(press))[1])
        val drag = hv()
        hit(drag, 20).let { assertNotEquals(0.16F, it[0]); assertEquals(0.16F, it[1]) }
        hit(iv(drag), 60).let { assertNotEquals(0F, it[0]); assertEquals(0F, it[1]) }
        assertSame(layer, node.w)
        assertTrue(node.r)

        val anim = p9(dq0(0L), bp1.a, 0F, 0)
        coroutineScope {
            OffsetCollector(anim, this).f(dq0(5L))
            assertEquals(0L, (anim.d() as dq0).a)
        }
        assertEquals(5L, (anim.d() as dq0).a)
        OffsetCollector(anim, this).f(dq0(5L or (7L shl 32)))
        assertEquals(5L or (7L shl 32), (anim.d() as dq0).a)
    }

    @Test
    fun launchers() = runBlocking {
        val owner = ch(flowOf(1, 1, 2))
        ActionRunner(owner, sink, 0)
        ActionRunner(owner, this, sink)
        ActionRunner(owner, this, sink)
        assertEquals(2, owner.g.size)
        owner.g.forEach { it.invokeSuspending(this) }
        assertEquals(listOf(0, 1, 2, 1, 2), got)

        got.clear()
        val input: hx0 = MutableSharedFlow(replay = 1)
        val press = c00()
        input.tryEmit(press)
        val scope = CoroutineScope(coroutineContext + Job())
        launchCollectors(scope, input, sink, sink)
        yield()
        scope.cancel()
        assertEquals(listOf(press, press), got)

        val player = object : ai() {
            override suspend fun s(label: yx0, value: Long, token: Any) {
                got.add(listOf(label, value, token))
            }
        }
        val u = PlaybackUpdater(player)
        val label = yx0()
        got.clear()
        u.update(label, dq0(1))
        player.x = true
        u.update(label, dq0(2))
        player.t = "t"
        u.update(label, dq0(3))
        assertEquals(listOf(listOf(label, 3L, "t")), got)

        val session = fv()
        val notes = ArrayList<Any?>()
        session.x = b3 { notes += it }
        val cancelled = flow<Any?> { throw CancellationException() }
        fun launcher() = ScopedLauncher(session, MutableSharedFlow(), cancelled, sink, c00(), c00(), b3 {})
        launcher().launch(this)
        val dead = CoroutineScope(Job().apply { cancel() })
        assertTrue(runCatching { launcher().launch(dead) }.exceptionOrNull() is CancellationException)
        assertEquals(listOf(nu.a, nu.a), notes)
    }
}
