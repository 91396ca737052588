/*
 * Drives a wheel-scroll animation toward targetDelta, sharing mutable holders with ScrollFlinger
 * so that a newly arrived event can replace the target between passes. Each pass measures what
 * remains between the target and the animation's current value. A non-immediate remainder of at
 * least threshold has one threshold-sized step scrolled at once, and the rest is tweened.
 * Immediate or smaller remainders are scrolled directly. After each pass, checkSettled waits for a
 * further event and decides whether the loop runs again.
 */
package unnamed

import kotlin.math.roundToInt

class FlingStepper(
    private val targetDelta: FloatHolder,
    private val animation: ObjectHolder,
    private val event: ObjectHolder,
    private val threshold: Float,
    private val flinger: ScrollFlinger,
    private val speed: Float,
    private val controller: ScrollController
) {
    suspend fun run(session: ScrollSession) {
        val keepGoing = BooleanHolder()
        keepGoing.value = true
        while (keepGoing.value) {
            // The flag is cleared so the loop ends unless the frame check or checkSettled sets it
            // again.
            keepGoing.value = false
            val remaining = targetDelta.value - ((animation.value as AnimationValue).valueState.value as Number).toFloat()
            val immediate = (event.value as WheelEvent).immediate
            if (!immediate && !(Math.abs(remaining) < threshold)) {
                // larger deltas are animated, one threshold-sized step at a time
                val delta = Math.signum(remaining) * threshold
                // This step is scrolled at once. For example, a remainder of -250 with threshold
                // 100 scrolls -100 now and leaves -150 for the tween.
                ScrollFlinger.flingDelta(flinger, session, delta)
                val current = animation.value as AnimationValue
                val next = AnimationSupport.copyAnimation(current, (current.valueState.value as Number).toFloat() + delta, 0.0f, 30)
                animation.value = next
                // Duration is the distance left divided by speed, capped at 100. For example, 150
                // left at speed 3 gives 50.
                var duration = (Math.abs(targetDelta.value - (next.valueState.value as Number).toFloat()) / speed).roundToInt()
                if (duration > 100) {
                    duration = 100
                }
                val start = animation.value as AnimationValue
                val target = targetDelta.value
                val frameCheck = FrameCheck(flinger, event, targetDelta, controller, keepGoing, 2)
                val lastValue = FloatHolder()
                lastValue.value = (start.valueState.value as Number).toFloat()
                RuntimeSupport.animateTo(
                    start,
                    target,
                    TweenSupport.tween(duration, Easings.BASE, 2),
                    true,
                    FrameStep(lastValue, flinger, session, frameCheck, 3)
                )
                if (!keepGoing.value) {
                    // The wait for another event gets 50 minus the tween duration, so a 100-long
                    // tween makes the timeout negative and checkSettled returns false without
                    // waiting.
                    keepGoing.value = ScrollFlinger.checkSettled(flinger, event, targetDelta, controller, animation, 50L - duration)
                }
            } else {
                // An immediate event, or a remainder below threshold, is applied in one scroll,
                // and the code then waits up to 50 for a follow-up event.
                ScrollFlinger.flingDelta(flinger, session, remaining)
                keepGoing.value = ScrollFlinger.checkSettled(flinger, event, targetDelta, controller, animation, 50L)
            }
        }
    }
}
