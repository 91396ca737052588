// Stands in for Compose runtime's depth-sorted node set and ordered-set cursor, the flow collector
// pieces SecureStore implements, the task scheduler, and the refresh host StateRefresher drives.
package unnamed

import java.util.TreeSet
import java.util.concurrent.Executor
import java.util.concurrent.ForkJoinPool
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.createCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Job

interface NodeSetOwner

interface Touchable

interface DepthSortedNode {
    val depth: Int
    fun isAttached(): Boolean
}

object DepthOrder {
    val comparator: Comparator<DepthSortedNode> = compareBy({ it.depth }, { System.identityHashCode(it) })
}

class NodeTreeSet(comparator: Comparator<DepthSortedNode>) : TreeSet<DepthSortedNode>(comparator)

object StateChecks {
    fun fail(message: String): Nothing = throw IllegalStateException(message)
}

class PoolState(val scheduler: Executor)

object TaskScheduler {
    val instance: Executor = ForkJoinPool.commonPool()
}

interface ValueCollector {
    suspend fun emit(value: Any?)
}

interface SuspendRunner {
    suspend fun runSuspend(collector: ValueCollector)
}

/** Passes emissions on while they come from the collecting coroutine, until released. */
class CheckedCollector(private var collector: ValueCollector?, private val context: CoroutineContext) : ValueCollector {
    override suspend fun emit(value: Any?) {
        // Only the Job is compared. kotlinx.coroutines' SafeCollector checks every element of the
        // emitting context against the collecting one.
        check(coroutineContext[Job] === context[Job]) { "Flow invariant is violated: emission from another coroutine" }
        (collector ?: throw IllegalStateException("Collector released")).emit(value)
    }

    fun releaseIntercepted() {
        collector = null
    }
}

class EntryTable(@JvmField var head: Int, @JvmField val links: LongArray, @JvmField val entries: Array<Any?>)

class LinkedEntryMap(@JvmField val table: EntryTable)

class EntryCursor {
    @JvmField var currentIndex = -1
}

/** A lazy generator: block runs up to each yieldValue as the iterator is pulled. */
class SequenceBuilder(block: suspend SequenceBuilder.() -> Unit) : Iterator<Any?>, Continuation<Unit> {
    private var step: Continuation<Unit>? = block.createCoroutine(this, this)
    private var ready = false
    private var item: Any? = null
    override val context: CoroutineContext get() = EmptyCoroutineContext

    suspend fun yieldValue(value: Any?) {
        item = value
        ready = true
        suspendCoroutine<Unit> { step = it }
    }

    override fun resumeWith(result: Result<Unit>) {
        step = null
        result.getOrThrow()
    }

    override fun hasNext(): Boolean {
        if (!ready) step?.resume(Unit)
        return ready
    }

    override fun next(): Any? {
        if (!hasNext()) throw NoSuchElementException()
        ready = false
        return item
    }
}

interface Refreshable {
    suspend fun refresh()
}

interface Reloadable {
    suspend fun reload()
}

class RefreshHost(val controller: Controller) {
    class Controller(val primary: Refreshable, val secondary: Reloadable)
}
