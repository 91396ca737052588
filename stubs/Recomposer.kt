// Stands in for Compose runtime's recomposer internals (runner registration, phases, the running set),
// its global-snapshot apply observers, and the retained-values store that SecureStore kind 19 enters.
package unnamed

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

enum class RecomposerPhase { ShutDown, ShuttingDown, Inactive, Idle, PendingWork }

interface ManagedComposition {
    fun invalidateAll()
}

interface ParentFrameClock

typealias RunnerBlock = suspend CoroutineScope.(ParentFrameClock) -> Unit

class AtomicValue(initial: Any?) : AtomicReference<Any?>(initial) {
    val value: Any? get() = get()
}

class CompositionRecomposer {
    @JvmField val stateLock = Any()
    @JvmField var closeCause: Throwable? = null
    @JvmField val phase = MutableStateRef(RecomposerPhase.Inactive)
    @JvmField var runnerJob: Job? = null
    @JvmField val info = RecomposerInfo()
    @JvmField val knownCompositions = ArrayList<ManagedComposition>()
    /** States changed in applied snapshots that the runner has yet to recompose. */
    @JvmField val pendingChanges = LinkedHashSet<Any?>()

    fun knownCompositionsLocked(): List<Any?> = knownCompositions.toList()

    fun updateStateLocked() {
        if (phase.value as RecomposerPhase <= RecomposerPhase.ShuttingDown) return
        // Here only runnerJob and pendingChanges set the phase; the Recomposer also counts
        // composition invalidations and frame awaiters as pending work.
        phase.value = when {
            runnerJob == null -> RecomposerPhase.Inactive
            pendingChanges.isEmpty() -> RecomposerPhase.Idle
            else -> RecomposerPhase.PendingWork
        }
    }

    companion object {
        @JvmField val runningInstances = AtomicValue(OrderedPersistentSet(Sentinels.endOfChain, Sentinels.endOfChain, emptyMap()))
    }
}

class RecomposerInfo {
    companion object {
        /** Unlinks info from the running set, retried until compareAndSet wins. */
        fun removeRunning(info: RecomposerInfo) {
            val running = CompositionRecomposer.runningInstances
            val end = Sentinels.endOfChain
            while (true) {
                val old = running.value as OrderedPersistentSet
                val own = old.links[info] ?: return
                var links = old.links - info
                if (own.previous !== end) links = links.plusEntry(own.previous, SetLinks(links.getValue(own.previous).previous, own.next))
                if (own.next !== end) links = links.plusEntry(own.next, SetLinks(own.previous, links.getValue(own.next).next))
                val first = if (old.first === info) own.next else old.first
                val last = if (old.last === info) own.previous else old.last
                if (running.compareAndSet(old, OrderedPersistentSet(first, last, links))) return
            }
        }
    }
}

object Sentinels {
    @JvmField val endOfChain = Any()
}

class SetLinks(@JvmField val previous: Any?, @JvmField val next: Any?)

/** An insertion-ordered persistent set: each element maps to its neighbours, endOfChain at the ends. */
class OrderedPersistentSet(@JvmField val first: Any?, @JvmField val last: Any?, @JvmField val links: Map<Any?, SetLinks>) {
    fun isEmpty() = links.isEmpty()
}

fun Map<Any?, SetLinks>.plusEntry(key: Any?, value: SetLinks): Map<Any?, SetLinks> = this + (key to value)

object ListOps {
    fun plus(list: List<Any?>, element: Any?): List<Any?> = list + element
}

object GlobalSnapshots {
    @JvmField val lock = Any()
    @JvmField var applyObservers: List<Any?> = emptyList()
    /** States written in the global snapshot since the last advance. */
    @JvmField val current = HashSet<Any?>()

    /** Applies the global snapshot's changes: the apply observers get the set of changed states. */
    fun advance(modified: MutableSet<Any?>) {
        val (changed, observers) = synchronized(lock) { modified.toSet().also { modified.clear() } to applyObservers }
        if (changed.isNotEmpty()) for (observer in observers) (observer as TwoArgFunction)(changed, this)
    }
}

/** Kind 6: records applied changes as pending work of a running recomposer. */
class SnapshotApplyObserver(@JvmField val kind: Int, @JvmField val target: Any?) : TwoArgFunction {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val recomposer = target as CompositionRecomposer
        synchronized(recomposer.stateLock) {
            if (recomposer.phase.value as RecomposerPhase >= RecomposerPhase.Idle) {
                recomposer.pendingChanges.addAll(p1 as Set<*>)
                recomposer.updateStateLocked()
            }
        }
        return Unit
    }
}

/** Kind 2: disposing unregisters an apply observer. */
class ObserverHandle(@JvmField val kind: Int, @JvmField val observer: Any?) {
    fun dispose() {
        synchronized(GlobalSnapshots.lock) {
            GlobalSnapshots.applyObservers = GlobalSnapshots.applyObservers - observer
        }
    }
}

/** The runner's scope body: runs block with the scope as receiver and the parent frame clock. */
class RunnerScopeBlock(
    @JvmField val block: RunnerBlock,
    @JvmField val clock: ParentFrameClock,
    completion: ContinuationHandle?,
    @JvmField val kind: Int,
) : SuspendBlock(completion) {
    override fun copy(completion: ContinuationHandle) = RunnerScopeBlock(block, clock, completion, kind)
    override suspend fun body() = block(receiver as CoroutineScope, clock)
}

class ManagedValues {
    var entered = false
        private set
    var inComposition = false

    fun enter() {
        if (entered) Diagnostics.error("ManagedValues entered twice")
        entered = true
    }
}

object Diagnostics {
    fun error(message: String): Nothing = throw IllegalStateException(message)
}
