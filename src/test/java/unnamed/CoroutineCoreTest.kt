package unnamed

import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class CoroutineCoreTest {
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
        latch.waiter!!.resumeWith(UnitValue.INSTANCE)
        joinAll(first, second)
        assertEquals(listOf("second", "first"), order)
        val waiter = latch.waiter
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
        val context = a + Dispatch + Named("b") + Named("c")
        assertSame(Dispatch, (context as CombinedExecContext).head)
        assertEquals("a, b, c, dispatch", context.toString())
        val replaced = context + Named("a2", "a")
        assertEquals("b, c, a2, dispatch", replaced.toString())
        assertSame(EmptyExecContext, a.minusKey("a"))
        assertSame(a, EmptyExecContext + a)
    }
}
