/*
 * Holds three coroutine bodies selected by variant. Body 0 emits a PressEvent at position to an
 * InteractionSink and records it on a ClickableOwner. It first waits TapDelays.tapIndicationDelay
 * if a scroll-container ancestor or a delaying Android parent view is found. Body 1 animates a
 * float from 0 to the axis component of position with a spring, feeding an AnimationStepBlock.
 * Body 2 emits a cancel for any press held in a MutableStateRef, then emits and stores a new
 * PressEvent. pending carries values across the suspensions, and label selects the resume point.
 */
package unnamed

import android.view.ViewGroup
import android.view.ViewParent
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope

class ValueAnimCoroutine(
    @JvmField val subject: Any?,
    @JvmField val position: Long,
    @JvmField val target: Any?,
    completion: ContinuationHandle?,
    @JvmField val variant: Int,
) : SuspendLambdaBase(2, completion), BinaryFunction {
    @JvmField var label: Int = 0
    /**
     * Carries a value across a suspension. It holds the ScrollingScope for variant 1, the
     * PressEvent being emitted, or the holder during variant 2's cancel emit.
     */
    @JvmField var pending: Any? = null

    /**
     * Only variant 1 keeps the scope argument, storing it in pending.
     */
    override fun create(value: Any?, completion: ContinuationHandle): ContinuationHandle {
        when (variant) {
            0 -> {
                val owner = subject as ClickableOwner
                val sink = target as InteractionSink
                return ValueAnimCoroutine(owner, position, sink, completion, 0)
            }
            1 -> {
                val logic = subject as ScrollLogic
                val accumulator = target as FloatAccumulator
                val copy = ValueAnimCoroutine(logic, position, accumulator, completion, 1)
                copy.pending = value
                return copy
            }
            else -> {
                val holder = subject as MutableStateRef
                val sink = target as InteractionSink?
                return ValueAnimCoroutine(holder, position, sink, completion, 2)
            }
        }
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (variant) {
            0 -> return (create(p1 as CoroutineScope, p2 as ContinuationHandle) as ValueAnimCoroutine).invokeSuspend(Unit)
            1 -> return (create(p1 as ScrollingScope, p2 as ContinuationHandle) as ValueAnimCoroutine).invokeSuspend(Unit)
            else -> return (create(p1 as CoroutineScope, p2 as ContinuationHandle) as ValueAnimCoroutine).invokeSuspend(Unit)
        }
    }

    override fun invokeSuspend(result: Any?): Any? {
        var unit: Any? = Unit
        val suspended = COROUTINE_SUSPENDED
        when (variant) {
            0 -> {
                val owner = subject as ClickableOwner
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        // Resume after the press emit: the press is taken back from pending and
                        // stored only if the emit did not fail.
                        if (state == 2) {
                            val press = pending as PressEvent
                            CoreFunctions.throwOnFailure(result)
                            owner.pressInteraction = press
                            return unit
                        }
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoreFunctions.throwOnFailure(result)
                } else {
                    CoreFunctions.throwOnFailure(result)
                    val found = FlagHolder()
                    val visitor = TraversalVisitor(found, 0)
                    // TraversalVisitor sets found.flag if an ancestor node matches
                    // scrollContainerKey.
                    NodeTraversal.traverseAncestors(owner, TraversalKeys.scrollContainerKey, visitor)
                    // Нажатие откладывается внутри прокручиваемого контейнера
                    var shouldDelay = true
                    if (!found.flag) {
                        shouldDelay = false
                        // Without such a node ancestor, the Android view parents are walked. The
                        // walk stops at the first one that asks to delay child pressed state, or
                        // at the first parent that is not a ViewGroup.
                        var parent: ViewParent? = ViewLookup.requireView(owner).parent
                        while (parent is ViewGroup) {
                            if (parent.shouldDelayChildPressedState()) {
                                shouldDelay = true
                                break
                            }
                            parent = parent.parent
                        }
                    }
                    if (shouldDelay) {
                        // The press is delayed only in this case. A resume from the delay (label
                        // 1) continues to the emit below.
                        val delay = TapDelays.tapIndicationDelay
                        label = 1
                        if (CommonFunctions.delay(delay, this) === suspended) {
                            return suspended
                        }
                    }
                }
                // Reached straight after setup when no delay is needed, and on resume from the
                // delay.
                val press = PressEvent(position)
                val sink = target as InteractionSink
                pending = press
                label = 2
                if (sink.emit(press, this) === suspended) {
                    return suspended
                }
                owner.pressInteraction = press
                return unit
            }
            1 -> {
                val logic = subject as ScrollLogic
                val state = label
                if (state != 0) {
                    if (state == 1) {
                        CoreFunctions.throwOnFailure(result)
                    } else {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        unit = null
                    }
                } else {
                    CoreFunctions.throwOnFailure(result)
                    val scope = pending as ScrollingScope
                    // animateFloat goes from 0.0f to distance with the spring spec and the step
                    // block. Its suspension is returned directly, so a label-1 resume only checks
                    // the result.
                    val distance = logic.axisValue(position)
                    val step = AnimationStepBlock(target as FloatAccumulator, logic, scope, 4)
                    label = 1
                    if (CoreFunctions.animateFloat(
                            0.0f,
                            distance,
                            0.0f,
                            AnimationSpecs.spring(0.0f, 0.0f, null, 7),
                            step,
                            this
                        ) === suspended
                    ) {
                        unit = suspended
                    }
                }
                return unit
            }
            else -> {
                val sink = target as InteractionSink?
                val holder = subject as MutableStateRef
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        if (state == 2) {
                            val press = pending as PressEvent
                            CoreFunctions.throwOnFailure(result)
                            holder.value = press
                            return unit
                        }
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // State 1 resumes after the cancel emit. pending held the holder, which is
                    // cleared now, matching the no-sink path below.
                    val saved = pending as MutableStateRef
                    CoreFunctions.throwOnFailure(result)
                    saved.value = null
                } else {
                    CoreFunctions.throwOnFailure(result)
                    val current = holder.value as PressEvent?
                    if (current != null) {
                        // With a null sink, no cancel is emitted and the holder is just cleared.
                        val cancel = PressCancelEvent(current)
                        if (sink != null) {
                            pending = holder
                            label = 1
                            if (sink.emit(cancel, this) === suspended) {
                                return suspended
                            }
                        }
                        holder.value = null
                    }
                }
                val press = PressEvent(position)
                // pending switches from the holder to the new press so that state 2 can store it
                // after the emit.
                if (sink != null) {
                    pending = press
                    label = 2
                    if (sink.emit(press, this) === suspended) {
                        return suspended
                    }
                }
                holder.value = press
                return unit
            }
        }
    }
}
