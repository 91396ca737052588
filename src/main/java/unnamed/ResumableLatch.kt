/*
 * Suspends callers until completed is set and keeps only the newest suspended caller in waiter.
 * Each suspended frame stores the waiter it displaced and resumes that waiter after it is itself
 * resumed, so resuming waiter unwinds the whole chain.
 */
package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class ResumableLatch : Latch {
    @JvmField var completed: Boolean = false
    @JvmField var waiter: CancellableContinuationRef? = null

    // Новый ожидающий занимает место прежнего и после возобновления будит его.
    fun await(continuation: ContinuationImplBase): Any? {
        val frame: LatchAwaitFrame
        // A LatchAwaitFrame whose label has the sign bit set is reused once the bit is cleared.
        // Any other continuation is wrapped in a new frame.
        if (continuation is LatchAwaitFrame && (continuation.label and Int.MIN_VALUE) != 0) {
            continuation.label = continuation.label - Int.MIN_VALUE
            frame = continuation
        } else {
            frame = LatchAwaitFrame(this, continuation)
        }
        val result = frame.result
        val state = frame.label
        val previousWaiter: ContinuationHandle?
        if (state != 0) {
            if (state != 1) {
                Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            previousWaiter = frame.previousWaiter
            CoreFunctions.throwOnFailure(result)
        } else {
            CoreFunctions.throwOnFailure(result)
            if (this.completed) {
                return Unit
            }
            val saved = waiter
            frame.previousWaiter = saved
            frame.label = 1
            // Example: waiters A, B and C arrive in that order. waiter ends up as C, C's frame
            // holds B and B's frame holds A, so resuming C wakes B, which wakes A.
            val next = CancellableContinuationRef(1, ContinuationIntrinsics.intercepted(frame))
            next.initCancellability()
            waiter = next
            val outcome = next.getResult()
            val suspended = COROUTINE_SUSPENDED
            if (outcome === suspended) {
                return suspended
            }
            previousWaiter = saved
        }
        // Reached on resume, or when getResult did not suspend.
        if (previousWaiter != null) {
            previousWaiter.resumeWith(Unit)
        }
        return Unit
    }
}
