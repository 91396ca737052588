// Stands in for the UI toolkit's pointer input pieces: drag tracking, tap and press detection, and
// the pointer bookkeeping of SecureStore kind 24.
package unnamed

import android.view.ViewConfiguration
import java.util.Arrays
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

// ChatRequestCoroutine variant 1: a drag scrolled in a ScrollingScope.
class GestureConfig(@JvmField val reverse: Boolean)

/** How far a drag's events have scrolled. */
class EventHub {
    @JvmField var scrolled = 0f

    companion object {
        /** The scroll so far, in the config's direction. */
        @JvmStatic fun initialFor(hub: EventHub, config: GestureConfig) = if (config.reverse) -hub.scrolled else hub.scrolled
    }
}

/** A value moved by drags: its deltas (closed when the drag ends), where the drag started and ended. */
class TrackedState {
    @JvmField val deltas = Channel<Float>(Channel.UNLIMITED)
    @JvmField var startValue = 0f
    @JvmField var endValue = 0f

    fun track(step: OneArgFunction, finish: OneArgFunction, continuation: ContinuationHandle) = callSuspend(continuation) {
        for (delta in deltas) step(delta)
        finish(null)
    }
}

/** Scrolls by one delta while the drag's job is active. */
class TrackingStep(private val hub: EventHub, private val job: Job, private val scope: ScrollingScope, arity: Int) : OneArgFunction {
    override fun invoke(p1: Any?): Any? {
        job.ensureActive()
        hub.scrolled += scope.scrollBy(p1 as Float)
        return Unit
    }
}

class TrackingFinish(private val hub: EventHub, private val tracked: TrackedState, private val config: GestureConfig, arity: Int) : OneArgFunction {
    override fun invoke(p1: Any?): Any? {
        tracked.endValue = EventHub.initialFor(hub, config)
        return Unit
    }
}

// Variant 6: tap gestures.
/** The pointer samples an input area receives. */
class PointerInputHandle { @JvmField val events = Channel<PointerSample>(Channel.UNLIMITED) }

interface PressCallback { suspend fun onPress(state: TapState, position: Long) }

/** The press of the current gesture; awaitRelease returns once it is released. */
class TapState {
    private var released = CompletableDeferred<Unit>()
    fun reset() { released = CompletableDeferred() }
    fun release() { released.complete(Unit) }
    suspend fun awaitRelease() = released.await()
}

/** One gesture: on the first down onPress is launched; on the up the press is released and onTap gets its position. */
class GestureLoopBlock(
    private val scope: CoroutineScope,
    private val onPress: PressCallback,
    private val onTap: ValueCallback?,
    private val tapState: TapState,
    completion: ContinuationHandle?,
) : SuspendBlock(completion) {
    override fun copy(completion: ContinuationHandle) = GestureLoopBlock(scope, onPress, onTap, tapState, completion)

    override suspend fun body(): Any? {
        val events = (receiver as PointerInputHandle).events
        var event = events.receive()
        while (!event.down) event = events.receive()
        val down = event
        tapState.reset()
        scope.launch { onPress.onPress(tapState, down.position) }
        // Waits only for the up of the down's own pointer. Nothing here cancels the press when the
        // pointer is consumed or leaves the bounds, as detectTapGestures does.
        while (event.id != down.id || event.down) event = events.receive()
        tapState.release()
        onTap?.accept(event.position)
        return Unit
    }
}

/**
 * Starts block again at once, without waiting for all pointers to lift, which the toolkit's
 * forEachGesture waits for.
 */
fun CommonFunctions.forEachGesture(pointer: PointerInputHandle, block: BinaryFunction, continuation: ContinuationHandle): Any? =
    callSuspend(continuation) { while (true) block.invokeSuspending(pointer) }

// ValueAnimCoroutine variants 0 and 2: press interactions.
class PressEvent(@JvmField val position: Long)
class PressCancelEvent(@JvmField val press: PressEvent)

/** Where a control's interactions go. */
interface InteractionSink { fun emit(interaction: Any, continuation: ContinuationHandle): Any? }

class ClickableOwner : UiNode() { @JvmField var pressInteraction: PressEvent? = null }

object TapDelays {
    val tapIndicationDelay: Long get() = ViewConfiguration.getTapTimeout().toLong()
}

// SecureStore.copyWithDelta.
class TaggedPair(@JvmField val kind: Int, @JvmField val first: Any?, @JvmField val second: Any?)

fun interface PositionMapper { fun screenToLocal(position: Long): Long }

class PointerSample(
    @JvmField val id: Long,
    @JvmField val uptime: Long,
    @JvmField val position: Long,
    @JvmField val down: Boolean,
    @JvmField val pressure: Float,
    @JvmField val screenPosition: Long,
    @JvmField val type: Int,
    @JvmField val history: List<*>,
    @JvmField val scrollDelta: Long,
    @JvmField val originalPosition: Long,
)

class PreviousPointer(@JvmField val uptime: Long, @JvmField val screenPosition: Long, @JvmField val down: Boolean)

class PointerChangeRecord(
    @JvmField val id: Long,
    @JvmField val uptime: Long,
    @JvmField val position: Long,
    @JvmField val down: Boolean,
    @JvmField val pressure: Float,
    @JvmField val previousUptime: Long,
    @JvmField val previousPosition: Long,
    @JvmField val previousDown: Boolean,
    @JvmField val type: Int,
    @JvmField val history: List<*>,
    @JvmField val scrollDelta: Long,
    @JvmField val originalPosition: Long,
)

object SortedKeys {
    /** Marks a removed slot, reused by a later put. */
    @JvmField val REMOVED = Any()

    /** The key's index among the first count keys, or -(insertion point) - 1. */
    fun binarySearch(keys: LongArray, count: Int, key: Long) = Arrays.binarySearch(keys, 0, count, key)
}

/** Values under sorted Long keys; removal marks the slot, full arrays drop marked slots before growing. */
class LongKeyedArray(capacity: Int = 10) {
    @JvmField var keys = LongArray(capacity)
    @JvmField var values = arrayOfNulls<Any?>(capacity)
    /**
     * count includes slots marked removed, unlike LongSparseArray.size, which compacts first and
     * counts live entries only.
     */
    @JvmField var count = 0

    fun put(key: Long, value: Any?) {
        var i = SortedKeys.binarySearch(keys, count, key)
        if (i >= 0) return run { values[i] = value }
        i = i.inv()
        if (i < count && values[i] === SortedKeys.REMOVED) {
            keys[i] = key
            values[i] = value
            return
        }
        if (count == keys.size) {
            var n = 0
            for (j in 0 until count) if (values[j] !== SortedKeys.REMOVED) {
                keys[n] = keys[j]
                values[n++] = values[j]
            }
            values.fill(null, n, count)
            count = n
            if (n == keys.size) {
                keys = keys.copyOf(n * 2 + 2)
                values = values.copyOf(n * 2 + 2)
            }
            i = SortedKeys.binarySearch(keys, count, key).inv()
        }
        keys.copyInto(keys, i + 1, i, count)
        values.copyInto(values, i + 1, i, count)
        keys[i] = key
        values[i] = value
        count++
    }

    fun remove(key: Long) {
        val i = SortedKeys.binarySearch(keys, count, key)
        if (i >= 0) values[i] = SortedKeys.REMOVED
    }
}
