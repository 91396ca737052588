/*
 * Turns upstream flow values into effects on holders supplied by the caller: a ValueRef, a state
 * ref, a ripple node's state layer or an Animatable. Callers read results from those holders, not
 * from return values. Some collectors only record a value, while others start coroutines in the
 * given scope, so emit can return before an animation finishes. FirstMatchCollector ends
 * collection by throwing, so it relies on whoever runs the flow handling AbortFlowException.
 */
package unnamed

import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class FlowTransformer(
    private val state: ValueRef,
    private val delegate: FlowCollector<Any?>,
) : FlowCollector<Any?> {

    /**
     * Passes on only values that differ from the last one passed on; for example 1, 1, 2 reaches
     * the delegate as 1, 2. The state is written before the delegate runs, so a value still counts
     * as seen if the delegate throws.
     */
    override suspend fun emit(value: Any?) {
        val previous = state.value
        // FlowSupport.NO_VALUE marks that no value has been passed on yet
        if (previous === FlowSupport.NO_VALUE || previous != value) {
            state.value = value
            delegate.emit(value)
        }
    }
}

class FirstMatchCollector(
    private val predicate: suspend (Any?) -> Boolean,
    private val result: ValueRef,
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        if (predicate(value)) {
            result.value = value
            // Throwing with this collector attached stops upstream after the first match; if
            // nothing matches, result is left unchanged.
            throw AbortFlowException(this)
        }
    }
}

class PressStateCollector(
    private val presses: ArrayList<Interaction>,
    private val pressed: MutableStateRef,
) : FlowCollector<Any?> {

    /**
     * Pressed stays true while any press is unreleased: press A, press B, release A leaves [B], so
     * pressed stays true.
     */
    override suspend fun emit(value: Any?) {
        val interaction = value as Interaction
        if (interaction is Press) {
            presses.add(interaction)
        } else if (interaction is Release) {
            // The press carried by the release is removed; if it is not in the list, the list and
            // the flag are unchanged.
            presses.remove(interaction.press)
        }
        pressed.value = !presses.isEmpty()
    }
}

class InteractionCollector(
    private val node: RippleNode,
    private val scope: CoroutineScope,
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        val interaction = value as Interaction
        // Ripple interactions skip the state layer and are queued until the node has a valid size.
        if (interaction is RippleInteraction) {
            if (node.hasValidSize) {
                node.addRipple(interaction)
            } else {
                node.pendingInteractions.add(interaction)
            }
            return
        }
        var layer = node.stateLayer
        var targetAlpha = 0.0F
        // The layer is built lazily on the first non-ripple interaction, then reused, keeping its
        // active list across calls.
        if (layer == null) {
            layer = StateLayer()
            layer.bounded = node.bounded
            layer.rippleAlpha = node.rippleAlpha
            layer.animatedAlpha = Animatable(0.0F, TwoWayConverter.FloatConverter, 0.01F, 8)
            layer.interactions = ArrayList<Interaction>()
            invalidateDraw(node)
            node.stateLayer = layer
        }
        @Suppress("UNCHECKED_CAST")
        val active = layer.interactions as ArrayList<Interaction>
        val isHover = interaction is HoverEnter
        // Any other interaction type returns here, so the layer and its current interaction are
        // left untouched.
        when {
            isHover -> active.add(interaction)
            interaction is HoverExit -> active.remove(interaction.enter)
            interaction is Press -> active.add(interaction)
            interaction is Release -> active.remove(interaction.press)
            interaction is DragStart -> active.add(interaction)
            interaction is DragStop -> active.remove(interaction.start)
            interaction is DragCancel -> active.remove(interaction.start)
            else -> return
        }
        // The most recently added interaction that is still active decides the visual state.
        val latest = active.lastOrNull()
        // An animation is launched only when the top interaction changes. Hover then press moves
        // the top to the press and launches with 0.1.
        if (layer.currentInteraction != latest) {
            if (latest != null) {
                (layer.rippleAlpha as AlphaSource).alpha()
                // The alpha follows the incoming interaction, not the new top. When a release or
                // exit leaves an older interaction on top, none of these cases match and 0 stays.
                if (isHover) {
                    targetAlpha = 0.08F
                } else if (interaction is Press) {
                    targetAlpha = 0.1F
                } else if (interaction is DragStart) {
                    targetAlpha = 0.16F
                }
                // The timing follows the new top: a press or drag start uses the 45 tween, and a
                // hover keeps the default.
                var spec: TweenSpec = DefaultTweenSpec
                if (latest !is HoverEnter) {
                    if (latest is Press) {
                        spec = TweenSpec(45, LinearEasing, 2)
                    } else if (latest is DragStart) {
                        spec = TweenSpec(45, LinearEasing, 2)
                    }
                }
                CoroutineBuilders.launch(scope, null, AlphaAnimationBlock(layer, targetAlpha, spec, null), 3)
            } else {
                // This is the interaction that just stopped being on top; it picks the fade-out
                // timing.
                val previous = layer.currentInteraction
                var spec: TweenSpec = DefaultTweenSpec
                // Only a release from a drag uses the 150 timing; every other release
                // keeps the default spec.
                if (previous !is HoverEnter && previous !is Press && previous is DragStart) {
                    spec = TweenSpec(150, LinearEasing, 2)
                }
                CoroutineBuilders.launch(scope, null, InteractionBlock(layer, spec, null, 19), 3)
            }
            // The new top is recorded so the next emit compares against it.
            layer.currentInteraction = latest
        }
    }
}

class OffsetCollector(
    private val animation: Animatable,
    private val scope: CoroutineScope,
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        val target = (value as Offset).packedValue
        // both offsets specified and their low halves differ: animate in a new job, else apply directly
        if (((animation.value as Offset).packedValue and 0x7fffffff7fffffffL) != 9205357640488583168L
            && (target and 0x7fffffff7fffffffL) != 9205357640488583168L
            && Float.fromBits(((animation.value as Offset).packedValue and 0xffffffffL).toInt())
            != Float.fromBits((target and 0xffffffffL).toInt())
        ) {
            // The animation runs in its own job, so emit returns without waiting for it.
            CoroutineBuilders.launch(scope, null, OffsetAnimationBlock(animation, target, null, 1), 3)
        } else {
            animation.snapTo(Offset(target))
        }
    }
}
