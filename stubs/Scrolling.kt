// Stands in for the UI toolkit's scrolling logic and float animations (springs, tweens), run on a
// delay-based frame clock.
package unnamed

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

interface ScrollingScope { fun scrollBy(pixels: Float): Float }

enum class ScrollAxis { Horizontal, Vertical }

object OffsetPacking {
    fun pack(x: Float, y: Float) = (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL)
    fun x(offset: Long) = Float.fromBits((offset shr 32).toInt())
    fun y(offset: Long) = Float.fromBits(offset.toInt())
}

/** Scrolls [scrollScope] along one axis; reverse flips the sign of deltas. */
class ScrollLogic(@JvmField val orientation: ScrollAxis, private val reverse: Boolean, @JvmField val scrollScope: ScrollingScope) {
    fun axisValue(position: Long) = offsetToFloat(position)
    fun offsetToFloat(offset: Long) = if (orientation == ScrollAxis.Horizontal) OffsetPacking.x(offset) else OffsetPacking.y(offset)
    fun floatToOffset(value: Float) = if (orientation == ScrollAxis.Horizontal) OffsetPacking.pack(value, 0f) else OffsetPacking.pack(0f, value)
    fun reverseIfNeeded(value: Float) = if (reverse) -value else value
    fun reverseOffsetIfNeeded(offset: Long) =
        if (reverse) OffsetPacking.pack(-OffsetPacking.x(offset), -OffsetPacking.y(offset)) else offset

    /**
     * performScroll here calls scrollBy directly and ignores source. Compose's scrolling logic
     * first offers the delta to nested-scroll parents and hands them what is left.
     */
    companion object {
        /** Scrolls by the offset's axis part; returns the consumed offset. */
        fun performScroll(target: ScrollLogic, scope: ScrollingScope, offset: Long, source: Int) =
            target.floatToOffset(scope.scrollBy(target.offsetToFloat(offset)))
    }
}
typealias ScrollController = ScrollLogic

class ScrollableHost(@JvmField val scrollLogic: ScrollLogic)

object ScrollFunctions {
    /** Animates a scroll by the packed offset; completes with the consumed offset. */
    fun scrollBy(logic: ScrollLogic, offset: Long, continuation: ContinuationHandle): Any? = callSuspend(continuation) {
        val consumed = FloatAccumulator()
        ValueAnimCoroutine(logic, offset, consumed, null, 1).invokeSuspending(logic.scrollScope)
        logic.floatToOffset(consumed.value)
    }
}

class FloatHolder { @JvmField var value = 0f }
class BooleanHolder { @JvmField var value = false }
class ObjectHolder(@JvmField var value: Any?)
typealias FloatAccumulator = FloatHolder

/** Scrolls by each frame's change and adds what was consumed to the accumulator. */
class AnimationStepBlock(
    private val consumed: FloatAccumulator,
    private val logic: ScrollLogic,
    private val scope: ScrollingScope,
    kind: Int,
) : (Float, Float) -> Unit {
    override fun invoke(value: Float, velocity: Float) {
        consumed.value += logic.reverseIfNeeded(scope.scrollBy(logic.reverseIfNeeded(value - consumed.value)))
    }
}

/** The value [millis] after the start; exactly `to` once finished. */
fun interface AnimSpec { fun valueAt(from: Float, to: Float, velocity: Float, millis: Long): Float }

object Easings { val BASE: (Float) -> Float = { it } }

object TweenSupport {
    fun tween(durationMillis: Int, easing: (Float) -> Float, mask: Int) = AnimSpec { from, to, _, ms ->
        if (ms >= durationMillis) to else from + (to - from) * easing(ms.toFloat() / durationMillis)
    }
}

object AnimationSpecs {
    /** Mask bits 0..2 select the defaults of damping ratio, stiffness and visibility threshold. */
    fun spring(dampingRatio: Float, stiffness: Float, visibilityThreshold: Float?, mask: Int): AnimSpec {
        val k = if (mask and 2 != 0) 1500f else stiffness
        val c = 2 * (if (mask and 1 != 0) 1f else dampingRatio) * sqrt(k)
        val limit = (if (mask and 4 != 0) null else visibilityThreshold) ?: 0.01f
        return AnimSpec { from, to, v0, ms ->
            var x = from - to
            var v = v0
            repeat(ms.toInt()) {
                v -= (k * x + c * v) / 1000
                x += v / 1000
            }
            if (abs(x) < limit && abs(v) < limit * 1000) to else to + x
        }
    }
}

class AnimationValue(value: Float, @JvmField var velocity: Float) {
    @JvmField val valueState = MutableStateRef(value)
    @JvmField var running = false
}

object AnimationSupport {
    fun newAnimation(value: Float, velocity: Float, mask: Int) = AnimationValue(value, velocity)

    /** Mask bit 1 keeps the current velocity. */
    fun copyAnimation(from: AnimationValue, value: Float, velocity: Float, mask: Int) =
        AnimationValue(value, if (mask and 2 != 0) from.velocity else velocity)
}

/** Runs frames every 16 ms until the spec reaches `to` or [frame] returns false. */
suspend fun animate(from: Float, to: Float, velocity: Float, spec: AnimSpec, frame: (Float, Float) -> Boolean) {
    // Frames come from a 16 ms delay on wall time. No MonotonicFrameClock is needed, unlike
    // Compose's animations, which require one in the coroutine context.
    val start = System.nanoTime()
    var last = from
    var lastMs = 0L
    do {
        delay(16)
        val ms = (System.nanoTime() - start) / 1_000_000
        val value = spec.valueAt(from, to, velocity, ms)
        val speed = (value - last) * 1000 / max(1L, ms - lastMs)
        last = value
        lastMs = ms
    } while (frame(value, speed) && value != to)
}

fun CoreFunctions.animateFloat(
    from: Float,
    to: Float,
    velocity: Float,
    spec: AnimSpec,
    step: (Float, Float) -> Unit,
    continuation: ContinuationHandle,
): Any? = callSuspend(continuation) { animate(from, to, velocity, spec) { v, s -> step(v, s); true } }

/** Animates the state's value to [target]; the block may stop it by clearing `running`. */
suspend fun RuntimeSupport.animateTo(
    state: AnimationValue,
    target: Float,
    spec: AnimSpec,
    sequential: Boolean,
    block: (AnimationValue) -> Unit,
) {
    state.running = true
    animate((state.valueState.value as Number).toFloat(), target, state.velocity, spec) { v, s ->
        state.valueState.value = v
        state.velocity = s
        block(state)
        state.running
    }
    state.running = false
}

suspend fun RuntimeSupport.runScoped(block: BinaryFunction): Any? = coroutineScope { block.invokeSuspending(this) }

suspend fun RuntimeSupport.timeoutOrNull(millis: Long, block: BinaryFunction): Any? =
    withTimeoutOrNull(millis) { block.invokeSuspending(this) }
