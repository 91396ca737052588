// Stands in for the UI toolkit's mouse-wheel scrolling: wheel events, velocity tracking, the event
// channel and nested-scroll fling dispatch.
package unnamed

import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/** delta packs x in the high and y in the low 32 bits. */
class WheelEvent(@JvmField val delta: Long, @JvmField val timeMillis: Long, @JvmField val immediate: Boolean) {
    fun merge(other: WheelEvent) = WheelEvent(
        OffsetPacking.pack(OffsetPacking.x(delta) + OffsetPacking.x(other.delta), OffsetPacking.y(delta) + OffsetPacking.y(other.delta)),
        maxOf(timeMillis, other.timeMillis),
        immediate || other.immediate,
    )
}

/** Velocity from scroll deltas: the last [size] points of the last 100 ms. */
class AxisVelocity(private val size: Int) {
    private val points = ArrayDeque<Pair<Long, Float>>()

    fun addPoint(delta: Float, time: Long) {
        points.addLast(time to delta)
        while (points.size > size || time - points.first().first > 100) points.removeFirst()
    }

    /** Pixels per second; 0 with fewer than two points. */
    fun velocity(max: Float): Float {
        // Velocity here is every delta but the first, summed and divided by the time the points
        // span. It is not the impulse or least-squares estimate of Compose's VelocityTracker1D.
        val span = if (points.isEmpty()) 0 else points.last().first - points.first().first
        if (span <= 0) return 0f
        return (points.drop(1).sumOf { it.second.toDouble() } * 1000 / span).toFloat().coerceIn(-max, max)
    }
}

class PairedVelocityTracker(size: Int) {
    @JvmField val horizontal = AxisVelocity(size)
    @JvmField val vertical = AxisVelocity(size)
}

object CoreSupport {
    fun isNegligible(value: Float) = abs(value) < 0.5f
}

class ScrollCallbacks
class ScrollConfig
class ScrollSession(@JvmField val controller: ScrollController)

/** Gives the scope of the node the dispatcher is attached to, or null when detached. */
fun interface ScopeFactory { fun create(): CoroutineScope? }
class ScrollAttachment(@JvmField val scopeFactory: ScopeFactory)
/** Hands release flings (packed velocity) on to the parent. */
class ScrollDispatcher(@JvmField val attachment: ScrollAttachment, @JvmField val onFling: suspend (Long) -> Unit)
class DispatcherRef(@JvmField val dispatcher: ScrollDispatcher)

class FlingRelease(private val dispatcher: ScrollDispatcher, private val velocity: Long, completion: ContinuationHandle?, kind: Int) :
    SuspendBlock(completion) {
    override fun copy(completion: ContinuationHandle) = FlingRelease(dispatcher, velocity, completion, 2)
    override suspend fun body() = dispatcher.onFling(velocity)
}

class NextEventReceiver(private val flinger: ScrollFlinger, completion: ContinuationHandle?, kind: Int) : SuspendBlock(completion) {
    override fun copy(completion: ContinuationHandle) = NextEventReceiver(flinger, completion, 5)
    override suspend fun body() = (flinger.cacheFile as Channel<Any?>).receive()
}

class ScopedScroll(private val controller: ScrollController, private val stepper: FlingStepper, completion: ContinuationHandle?, kind: Int) :
    SuspendBlock(completion) {
    override fun copy(completion: ContinuationHandle) = ScopedScroll(controller, stepper, completion, 13)
    override suspend fun body() = stepper.run(ScrollSession(controller))
}

class PollFunction(kind: Int, private val channel: Channel<Any?>) : () -> Any? {
    override fun invoke() = channel.tryReceive().getOrNull()
}

/** Yields what the source gives until it gives null. */
class PollingGenerator(private val source: () -> Any?, completion: ContinuationHandle?, kind: Int) : SuspendBlock(completion) {
    override fun copy(completion: ContinuationHandle) = PollingGenerator(source, completion, 2)
    override suspend fun body() {
        while (true) (receiver as SequenceBuilder).yieldValue(source() ?: return)
    }
}

object SequenceSupport { fun iterator(block: BinaryFunction): Iterator<Any?> = SequenceBuilder { block.invokeSuspending(this) } }

/** Follows a newer event during an animation: merges it in and stops the animation. */
class FrameCheck(
    private val flinger: ScrollFlinger,
    private val event: ObjectHolder,
    private val targetDelta: FloatHolder,
    private val controller: ScrollController,
    private val keepGoing: BooleanHolder,
    kind: Int,
) : (AnimationValue) -> Unit {
    override fun invoke(animation: AnimationValue) {
        val next = ScrollFlinger.consumeSequence(flinger.cacheFile as Channel<Any?>) ?: return
        flinger.applyVelocity(next)
        event.value = (event.value as WheelEvent).merge(next)
        targetDelta.value += controller.offsetToFloat(controller.reverseOffsetIfNeeded(next.delta))
        keepGoing.value = true
        animation.running = false
    }
}

/** Scrolls by each frame's change, then checks for newer events. */
class FrameStep(
    private val lastValue: FloatHolder,
    private val flinger: ScrollFlinger,
    private val session: ScrollSession,
    private val frameCheck: FrameCheck,
    kind: Int,
) : (AnimationValue) -> Unit {
    override fun invoke(animation: AnimationValue) {
        val value = (animation.valueState.value as Number).toFloat()
        ScrollFlinger.flingDelta(flinger, session, value - lastValue.value)
        lastValue.value = value
        frameCheck(animation)
    }
}
