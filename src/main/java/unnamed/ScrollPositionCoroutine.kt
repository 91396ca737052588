/*
 * Scrolls a ScrollableHost's scroll logic by a fixed (offsetX, offsetY) distance. Both floats are
 * packed into one Long and handed to ScrollFunctions.scrollBy, and the coroutine suspends at most
 * once.
 */
package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope

class ScrollPositionCoroutine(
    @JvmField val host: ScrollableHost,
    @JvmField val offsetX: Float,
    @JvmField val offsetY: Float,
    completion: ContinuationHandle?,
) : SuspendLambdaBase(2, completion), BinaryFunction {
    @JvmField var label: Int = 0

    /**
     * Each invocation gets a fresh copy with label 0. The scope argument is not kept.
     */
    override fun create(value: Any?, completion: ContinuationHandle): ContinuationHandle {
        return ScrollPositionCoroutine(host, offsetX, offsetY, completion)
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return (create(p1 as CoroutineScope, p2 as ContinuationHandle) as ScrollPositionCoroutine)
            .invokeSuspend(Unit)
    }

    override fun invokeSuspend(result: Any?): Any? {
        val state = label
        if (state != 0) {
            if (state != 1) {
                Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            CoreFunctions.throwOnFailure(result)
        } else {
            CoreFunctions.throwOnFailure(result)
            val logic: ScrollLogic = host.scrollLogic
            // x в старших 32 битах, y — в младших
            val packed: Long = (java.lang.Float.floatToRawIntBits(offsetX).toLong() shl 32) or
                (java.lang.Float.floatToRawIntBits(offsetY).toLong() and 0xffffffffL)
            // Masking y to its low 32 bits matters because a negative y would otherwise
            // sign-extend over x. For example, y = -1.0f has bits 0xBF800000, which widen to
            // 0xFFFFFFFFBF800000 without the mask.
            label = 1
            val outcome = ScrollFunctions.scrollBy(logic, packed, this)
            val suspended = COROUTINE_SUSPENDED
            if (outcome === suspended) {
                return suspended
            }
        }
        return Unit
    }
}
