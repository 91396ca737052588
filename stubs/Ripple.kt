// Stands in for Compose's interactions, ripple node and state layer, and Animatable with its tween
// specs, as the ripple collectors use them.
package unnamed

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.FlowCollector

interface Interaction
class Press : Interaction
class Release(@JvmField val press: Press) : Interaction
class HoverEnter : Interaction
class HoverExit(@JvmField val enter: HoverEnter) : Interaction
class DragStart : Interaction
class DragStop(@JvmField val start: DragStart) : Interaction
class DragCancel(@JvmField val start: DragStart) : Interaction

/** An interaction the ripple itself handles. */
class RippleInteraction : Interaction

fun interface AlphaSource {
    fun alpha(): Any?
}

/** The ripple node: [addRipple] takes interactions once [hasValidSize], [pendingInteractions] keeps them until then. */
abstract class RippleNode(@JvmField val bounded: Any?, @JvmField val rippleAlpha: AlphaSource) {
    @JvmField var hasValidSize = false
    @JvmField val pendingInteractions = ArrayList<RippleInteraction>()
    @JvmField var stateLayer: StateLayer? = null
    @JvmField var redrawRequested = false
    abstract fun addRipple(interaction: RippleInteraction)
}

/** Asks the node to redraw. */
fun invalidateDraw(node: RippleNode) {
    node.redrawRequested = true
}

/** The state layer: [bounded] and [rippleAlpha] from the node, its alpha, the active interactions, the shown one. */
class StateLayer {
    @JvmField var bounded: Any? = null
    @JvmField var rippleAlpha: Any? = null
    @JvmField var animatedAlpha: Animatable? = null
    @JvmField var interactions: Any? = null
    @JvmField var currentInteraction: Any? = null
}

/** A packed offset: x in the high 32 bits, y in the low. */
class Offset(@JvmField val packedValue: Long)

/** Converts values to float vectors and back. */
class TwoWayConverter(@JvmField val toVector: (Any?) -> FloatArray, @JvmField val fromVector: (FloatArray) -> Any?) {
    companion object {
        @JvmField val FloatConverter = TwoWayConverter({ floatArrayOf(it as Float) }, { it[0] })
    }
}

class TweenSpec(@JvmField val durationMillis: Int, @JvmField val easing: (Float) -> Float, flags: Int)

@JvmField val LinearEasing: (Float) -> Float = { it }

@JvmField val DefaultTweenSpec = TweenSpec(15, LinearEasing, 2)

/** An animatable: [value] its value, [snapTo] a snap that stops a running animation. */
class Animatable(initial: Any?, private val converter: TwoWayConverter, threshold: Float, flags: Int) {
    @Volatile private var current = initial
    private val run = AtomicInteger()

    val value: Any? get() = current

    // snapTo here is not suspending and takes effect at once; Compose's snapTo is a suspend
    // function.
    fun snapTo(target: Any?) {
        run.incrementAndGet()
        current = target
    }

    /** Runs the tween on the frame clock; a later snap or animation stops it. */
    suspend fun animateTo(target: Any?, spec: TweenSpec) {
        // A later snap or animation here only ends this frame loop, and this call then returns
        // normally; in Compose the interrupted animateTo throws CancellationException.
        val id = run.incrementAndGet()
        val from = current
        animate(0f, 1f, 0f, TweenSupport.tween(spec.durationMillis, spec.easing, 2)) { t, _ ->
            if (run.get() == id) current = if (t == 1f) target else lerp(converter.toVector(from), converter.toVector(target), t)
            run.get() == id
        }
    }

    private fun lerp(x: FloatArray, y: FloatArray, t: Float) = converter.fromVector(FloatArray(x.size) { x[it] + (y[it] - x[it]) * t })
}

/** Animates the layer's alpha to [target]. */
class AlphaAnimationBlock(
    @JvmField val layer: StateLayer,
    @JvmField val target: Float,
    @JvmField val spec: TweenSpec,
    completion: ContinuationHandle?,
) : SuspendBlock(completion) {
    override fun copy(completion: ContinuationHandle) = AlphaAnimationBlock(layer, target, spec, completion)
    override suspend fun body() = layer.animatedAlpha!!.animateTo(target, spec)
}

/** Variant 7 collects interaction source [a] into collector [b]; 19 fades layer [a] out with spec [b]. */
class InteractionBlock(@JvmField val a: Any?, @JvmField val b: Any?, completion: ContinuationHandle?, @JvmField val variant: Int) :
    SuspendBlock(completion) {
    override fun copy(completion: ContinuationHandle) = InteractionBlock(a, b, completion, variant)
    override suspend fun body() {
        if (variant == 19) (a as StateLayer).animatedAlpha!!.animateTo(0F, b as TweenSpec) else (a as MutableInteractionSource).collect(b as FlowCollector<Any?>)
    }
}

/** Animates [animation] to the packed offset [target]. */
class OffsetAnimationBlock(
    @JvmField val animation: Animatable,
    @JvmField val target: Long,
    completion: ContinuationHandle?,
    @JvmField val variant: Int,
) : SuspendBlock(completion) {
    override fun copy(completion: ContinuationHandle) = OffsetAnimationBlock(animation, target, completion, variant)
    override suspend fun body() = animation.animateTo(Offset(target), DefaultTweenSpec)
}
