/*
 * Tests coroutine building blocks: a block launched through CoroutineBuilders, the ResumableLatch
 * that parks waiters, and how execution contexts combine. A ScrollPositionCoroutine over a fake
 * scroll host is the launched block. It must suspend, complete the whole 30-pixel scroll, and
 * deliver its failure to the scope's exception handler.
 */
package unnamed

import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoroutineCoreTest {
    /**
     * Builds a vertical scroll host whose scrollBy calls scroll, so a test sees each pixel delta
     * or can throw from it.
     */
    private fun host(scroll: (Float) -> Float) = ScrollableHost(ScrollLogic(ScrollAxis.Vertical, false, object : ScrollingScope {
        override fun scrollBy(pixels: Float) = scroll(pixels)
    }))

    @Test
    fun launchedLambdaSuspendsResumesAndPassesItsFailureOn() = runBlocking {
        val scrolled = ArrayList<Float>()
        val job = CoroutineBuilders.launch(this, null, ScrollPositionCoroutine(host { scrolled += it; it }, 0f, 30f, null), 3)
        yield()
        assertTrue(job.isActive)
        job.join()
        // The scrolled pieces must add up to 30 within 0.001.
        assertEquals(30f, scrolled.sum(), 1e-3f)
        var failure: Throwable? = null
        val scope = CoroutineScope(Job() + CoroutineExceptionHandler { _, e -> failure = e })
        CoroutineBuilders.launch(scope, null, ScrollPositionCoroutine(host { throw IllegalStateException("boom") }, 0f, 30f, null), 3).join()
        assertEquals("boom", failure?.message)
    }

    /**
     * Suspends the caller through latch.await. The continuation rethrows a failed result and
     * passes any other result on.
     */
    private suspend fun awaitLatch(latch: ResumableLatch): Any? = suspendCoroutineUninterceptedOrReturn { c ->
        latch.await(object : ContinuationImplBase(c.asHandle()) {
            override fun invokeSuspend(result: Any?): Any? = result.also { CoreFunctions.throwOnFailure(it) }
        })
    }

    @Test
    fun latchSuspendsUntilCompletedAndWakesNewestFirst() = runBlocking {
        val latch = ResumableLatch()
        val order = mutableListOf<String>()
        val first = launch(start = CoroutineStart.UNDISPATCHED) { awaitLatch(latch); order += "first" }
        val second = launch(start = CoroutineStart.UNDISPATCHED) { awaitLatch(latch); order += "second" }
        assertTrue(first.isActive && second.isActive && order.isEmpty())
        latch.completed = true
        // Resuming the stored waiter wakes both coroutines, with second running before first.
        latch.waiter!!.resumeWith(Unit)
        joinAll(first, second)
        assertEquals(listOf("second", "first"), order)
        val waiter = latch.waiter
        // Once the latch is completed, await returns at once and leaves waiter unchanged.
        launch(start = CoroutineStart.UNDISPATCHED) { awaitLatch(latch); order += "at once" }
        assertEquals("at once", order.last())
        assertSame(waiter, latch.waiter)
    }

    private class Named(private val name: String, override val key: Any = name) : ContextElement {
        override fun toString() = name
    }

    private object Dispatch : Interceptor {
        override fun toString() = "dispatch"
    }

    @Test
    fun contextsCombineWithInterceptorOutermost() {
        val a = Named("a")
        // The interceptor becomes the head wherever it is added, while toString lists the other
        // elements in the order they were added.
        val context = a + Dispatch + Named("b") + Named("c")
        assertSame(Dispatch, (context as CombinedExecContext).head)
        assertEquals("a, b, c, dispatch", context.toString())
        val replaced = context + Named("a2", "a")
        // An element with an existing key replaces the old one and moves to the end, just before
        // the interceptor.
        assertEquals("b, c, a2, dispatch", replaced.toString())
        // Removing the only element gives EmptyExecContext, and adding to the empty context
        // returns the element itself.
        assertSame(EmptyExecContext, a.minusKey("a"))
        assertSame(a, EmptyExecContext + a)
    }
}
