// Stands in for Kotlin's coroutine internals (continuations, suspend lambdas, intrinsics, contexts)
// under the names the files use, bridged to kotlinx.coroutines.
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

interface ContinuationHandle {
    val context: CoroutineContext
    fun resumeWith(result: Any?)
}

class FailedResult(@JvmField val exception: Throwable)

abstract class ContinuationImplBase(@JvmField val completion: ContinuationHandle?) : ContinuationHandle {
    override val context: CoroutineContext
        get() = completion!!.context

    abstract fun invokeSuspend(result: Any?): Any?

    override fun resumeWith(result: Any?) {
        val outcome = try {
            invokeSuspend(result)
        } catch (t: Throwable) {
            FailedResult(t)
        }
        // invokeSuspend's outcome, or its exception wrapped in FailedResult, is passed up by
        // calling completion.resumeWith directly, so each finished frame adds a stack level.
        // Kotlin's BaseContinuationImpl unrolls the completion chain in a loop instead.
        if (outcome !== COROUTINE_SUSPENDED) {
            completion!!.resumeWith(outcome)
        }
    }
}

abstract class SuspendLambdaBase(@JvmField val arity: Int, completion: ContinuationHandle?) : ContinuationImplBase(completion) {
    abstract fun create(value: Any?, completion: ContinuationHandle): ContinuationHandle
}

interface TwoArgFunction : (Any?, Any?) -> Any?
typealias BinaryFunction = TwoArgFunction
interface OneArgFunction : (Any?) -> Any?

object CoreFunctions {
    @JvmStatic
    fun throwOnFailure(result: Any?) {
        if (result is FailedResult) throw result.exception
    }
}

object Failures {
    @JvmStatic fun illegalState(message: String): Unit = throw IllegalStateException(message)
    @JvmStatic fun argument(message: String): Unit = throw IllegalArgumentException(message)
}

object Errors {
    @JvmStatic fun illegalState(message: String): Unit = throw IllegalStateException(message)
    @JvmStatic fun raise(message: String): Unit = throw IllegalStateException(message)
}

class NothingReturnedException : RuntimeException()

fun Continuation<Any?>.asHandle(): ContinuationHandle {
    val continuation = this
    return object : ContinuationHandle {
        override val context: CoroutineContext get() = continuation.context
        override fun resumeWith(result: Any?) {
            if (result is FailedResult) continuation.resumeWithException(result.exception) else continuation.resume(result)
        }
    }
}

fun ContinuationHandle.asContinuation(): Continuation<Any?> =
    Continuation(context) { resumeWith(it.getOrElse { e -> FailedResult(e) }) }

/** Runs real suspend code for a state machine that passes itself as the continuation. */
fun callSuspend(continuation: ContinuationHandle, block: suspend () -> Any?): Any? =
    block.startCoroutineUninterceptedOrReturn(continuation.asContinuation())

/** Runs a state-machine lambda from real suspend code. */
suspend fun BinaryFunction.invokeSuspending(receiver: Any?): Any? =
    suspendCoroutineUninterceptedOrReturn { this(receiver, it.asHandle()) }

/** A suspend lambda (receiver, continuation) whose body is real suspend code. */
abstract class SuspendBlock(completion: ContinuationHandle?) : SuspendLambdaBase(2, completion), BinaryFunction {
    @JvmField var label = 0
    @JvmField var receiver: Any? = null
    abstract fun copy(completion: ContinuationHandle): SuspendBlock
    abstract suspend fun body(): Any?

    override fun create(value: Any?, completion: ContinuationHandle): ContinuationHandle =
        copy(completion).also { it.receiver = value }

    override fun invoke(p1: Any?, p2: Any?): Any? =
        (create(p1, p2 as ContinuationHandle) as SuspendBlock).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        CoreFunctions.throwOnFailure(result)
        if (label++ != 0) return result
        return callSuspend(this) { body() }
    }
}

object CoroutineBuilders {
    @JvmStatic
    fun launch(scope: CoroutineScope, context: CoroutineContext?, block: BinaryFunction, flags: Int): Job =
        scope.launch(context ?: EmptyCoroutineContext) { block.invokeSuspending(this) }
}

object ScopeBuilders {
    @JvmStatic
    fun coroutineScope(block: BinaryFunction, continuation: ContinuationHandle): Any? =
        callSuspend(continuation) { kotlinx.coroutines.coroutineScope { block.invokeSuspending(this) } }
}

object CommonFunctions {
    @JvmStatic
    fun delay(millis: Long, continuation: ContinuationHandle): Any? =
        callSuspend(continuation) { kotlinx.coroutines.delay(millis) }
}

object RuntimeSupport

interface StateValue {
    val value: Any?
}

class MutableStateRef(initial: Any?) : StateValue {
    @Volatile override var value: Any? = initial
}

// ResumableLatch's pieces.
interface Latch

class LatchAwaitFrame(@JvmField val latch: ResumableLatch, completion: ContinuationHandle?) : ContinuationImplBase(completion) {
    @JvmField var label: Int = 0
    @JvmField var result: Any? = null
    @JvmField var previousWaiter: ContinuationHandle? = null

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return latch.await(this)
    }
}

/** A one-shot continuation: resumed before getResult it gives the value, else it suspends and passes the resume on. */
class CancellableContinuationRef(@JvmField val mode: Int, @JvmField val delegate: ContinuationHandle) : ContinuationHandle {
    private var state = 0 // 0 undecided, 1 suspended, 2 resumed early, 3 done
    private var early: Any? = null
    override val context: CoroutineContext get() = delegate.context

    @OptIn(InternalCoroutinesApi::class)
    fun initCancellability() {
        context[Job]?.invokeOnCompletion(onCancelling = true, invokeImmediately = true) { cause ->
            if (cause != null) resumeWith(FailedResult(cause))
        }
    }

    @Synchronized
    fun getResult(): Any? {
        if (state == 2) {
            state = 3
            CoreFunctions.throwOnFailure(early)
            return early
        }
        state = 1
        return COROUTINE_SUSPENDED
    }

    override fun resumeWith(result: Any?) {
        synchronized(this) {
            // A resume arriving in state 2 or 3 is dropped silently. kotlinx.coroutines'
            // CancellableContinuationImpl throws IllegalStateException on a second resume unless
            // the continuation was cancelled.
            when (state) {
                0 -> { early = result; state = 2; return }
                1 -> state = 3
                else -> return
            }
        }
        delegate.resumeWith(result)
    }
}

object ContinuationIntrinsics {
    /** Wraps the continuation so that a resume goes through its context's dispatcher. */
    @JvmStatic
    fun intercepted(continuation: ContinuationHandle): ContinuationHandle {
        // A new wrapper is built on every call. Kotlin's ContinuationImpl.intercepted() caches the
        // intercepted continuation in its frame.
        val dispatcher = continuation.context[CoroutineDispatcher] ?: return continuation
        return object : ContinuationHandle {
            override val context: CoroutineContext get() = continuation.context
            override fun resumeWith(result: Any?) {
                if (dispatcher.isDispatchNeeded(context)) {
                    dispatcher.dispatch(context, Runnable { continuation.resumeWith(result) })
                } else {
                    continuation.resumeWith(result)
                }
            }
        }
    }
}

// A context of keyed elements, combined and printed by DispatchFunction kinds 14 and 0.
interface ExecContext {
    operator fun get(key: Any): ContextElement?
    fun fold(initial: Any?, operation: TwoArgFunction): Any?
    fun minusKey(key: Any): ExecContext
    operator fun plus(context: ExecContext): ExecContext =
        if (context === EmptyExecContext) this else context.fold(this, DispatchFunction(14, 0.toByte())) as ExecContext
}

interface ContextElement : ExecContext {
    val key: Any
    override fun get(key: Any): ContextElement? = if (this.key == key) this else null
    override fun fold(initial: Any?, operation: TwoArgFunction): Any? = operation(initial, this)
    override fun minusKey(key: Any): ExecContext = if (this.key == key) EmptyExecContext else this
}

object EmptyExecContext : ExecContext {
    override fun get(key: Any): ContextElement? = null
    override fun fold(initial: Any?, operation: TwoArgFunction): Any? = initial
    override fun minusKey(key: Any): ExecContext = this
    override fun plus(context: ExecContext): ExecContext = context
    /**
     * The empty context prints as an empty string. Kotlin's EmptyCoroutineContext prints
     * "EmptyCoroutineContext".
     */
    override fun toString() = ""
}

/** head is the newest element; the fold visits tail first, so the text reads oldest first. */
class CombinedExecContext(@JvmField val head: ContextElement, @JvmField val tail: ExecContext) : ExecContext {
    override fun get(key: Any): ContextElement? = head[key] ?: tail[key]
    override fun fold(initial: Any?, operation: TwoArgFunction): Any? = operation(tail.fold(initial, operation), head)
    override fun minusKey(key: Any): ExecContext {
        if (head[key] != null) return tail
        val rest = tail.minusKey(key)
        return when {
            rest === tail -> this
            rest === EmptyExecContext -> head
            else -> CombinedExecContext(head, rest)
        }
    }
    override fun toString() = fold("", DispatchFunction(0, 0.toByte())) as String
}

interface Interceptor : ContextElement {
    override val key: Any get() = InterceptorKey.KEY
}

class InterceptorKey private constructor() {
    companion object {
        @JvmField val KEY = InterceptorKey()
    }
}
