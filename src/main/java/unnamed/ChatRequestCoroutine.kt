/*
 * Holds several coroutine bodies behind one suspend-lambda type, and variant selects which body
 * runs. A constructor or create stores up to five captured values in receiver and first to fourth.
 * invoke asks create for a fresh instance and then runs invokeSuspend with Unit. label tells
 * invokeSuspend whether a body is starting (0) or resuming after its single suspension point (1).
 * The bodies start an input-method session, track a scroll gesture, collect field-value changes
 * into a text session, bring the cursor rect into view, send a chat message through a
 * MainViewModel's client, run a recomposer and loop over pointer gestures. The branches for
 * variants 0, 2, 4 and 5 reset shared state before they rethrow a held failure.
 */
package unnamed

import java.util.concurrent.CancellationException
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.job

import xyz.syvofen.qagent.mobile.data.ChatMessage
import xyz.syvofen.qagent.mobile.data.Conversation
import xyz.syvofen.qagent.mobile.data.QAgentSettings

// Несколько suspend-блоков в одном классе; нужный выбирается по variant.
class ChatRequestCoroutine : SuspendLambdaBase, BinaryFunction {
    /**
     * 0 before the body has run and 1 once it has reached its suspending call. A resume with any
     * other value makes invokeSuspend report an illegal state and return null.
     */
    @JvmField var label: Int = 0
    /**
     * Picks the branch in create, invoke and invokeSuspend. Values outside 0 to 5 fall through to
     * the gesture-loop branch, and the gesture constructor stores 6 here.
     */
    @JvmField val variant: Int
    /**
     * This is a var, not a val, because variant 5 reuses it to hold the ObserverHandle across its
     * suspension.
     */
    @JvmField var first: Any? = null
    /**
     * The runtime types of the captured values depend on variant and are recovered only by casts.
     * A value of the wrong type for its variant fails with ClassCastException when create or
     * invokeSuspend runs.
     */
    @JvmField val third: Any?
    @JvmField val second: Any?
    @JvmField val fourth: Any?
    @JvmField var receiver: Any? = null

    /**
     * Constructor that takes the receiver up front. create uses it for variants 2, 3 and 4, so
     * those copies carry this instance's receiver forward and never see the value passed to
     * create.
     */
    constructor(
        receiver: Any?,
        first: Any?,
        second: Any?,
        third: Any?,
        fourth: Any?,
        completion: ContinuationHandle?,
        variant: Int,
    ) : super(2, completion) {
        this.variant = variant
        this.receiver = receiver
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
    }

    /**
     * Each invocation gets a new instance, so label and the swapped fields start clean. Variants
     * 0, 1, 5 and the default take the scope argument as their receiver. Variants 2, 3 and 4
     * discard it.
     */
    override fun create(value: Any?, completion: ContinuationHandle): ContinuationHandle {
        when (variant) {
            0 -> {
                val copy = ChatRequestCoroutine(
                    first as InputSessionHost,
                    second as ValueCallback?,
                    third as InputSessionOwner,
                    fourth as ImeOptionsSource,
                    completion,
                    0
                )
                // The receiver is assigned after construction because the six-argument constructor
                // has no receiver parameter.
                copy.receiver = value
                return copy
            }
            1 -> {
                val copy = ChatRequestCoroutine(
                    first as TrackedState,
                    second as EventHub,
                    third as GestureConfig,
                    fourth as Job,
                    completion,
                    1
                )
                copy.receiver = value
                return copy
            }
            2 -> return ChatRequestCoroutine(
                receiver as TextFieldSession,
                first as MutableStateRef,
                second as InputService,
                third as FieldValue,
                fourth as InputOptions,
                completion,
                2
            )
            3 -> return ChatRequestCoroutine(
                receiver as BringIntoViewTarget,
                first as FieldValueSnapshot,
                second as TextFieldSession,
                third as LayoutResultHolder,
                fourth as OffsetTranslator,
                completion,
                3
            )
            4 -> return ChatRequestCoroutine(
                receiver as MainViewModel,
                first as String,
                second as List<*>,
                third as Conversation,
                fourth as ChatMessage,
                completion,
                4
            )
            // The dedicated variant-5 constructor leaves first null, which frees it to hold the
            // observer handle later.
            5 -> {
                val copy = ChatRequestCoroutine(
                    second as CompositionRecomposer,
                    third as RunnerBlock,
                    fourth as ParentFrameClock,
                    completion
                )
                copy.receiver = value
                return copy
            }
            else -> {
                // third is passed before second to match the gesture constructor's parameter
                // order. That constructor stores them back into third and second.
                val copy = ChatRequestCoroutine(
                    first as PointerInputHandle,
                    third as PressCallback,
                    second as ValueCallback?,
                    fourth as TapState,
                    completion
                )
                copy.receiver = value
                return copy
            }
        }
    }

    /**
     * Casts the scope and completion, builds a fresh instance through create and starts it with
     * Unit as its first result.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (variant) {
            // Apart from the illegal-state path, body 0 ends only by suspending or by throwing.
            // Its return value is therefore dropped and COROUTINE_SUSPENDED is reported.
            0 -> {
                (create(p1 as CoroutineScope, p2 as ContinuationHandle) as ChatRequestCoroutine).invokeSuspend(Unit)
                return COROUTINE_SUSPENDED
            }
            // Variant 1 is the only branch whose receiver is a ScrollingScope rather than a
            // CoroutineScope.
            1 -> return (create(p1 as ScrollingScope, p2 as ContinuationHandle) as ChatRequestCoroutine).invokeSuspend(Unit)
            2 -> return (create(p1 as CoroutineScope, p2 as ContinuationHandle) as ChatRequestCoroutine).invokeSuspend(Unit)
            3 -> return (create(p1 as CoroutineScope, p2 as ContinuationHandle) as ChatRequestCoroutine).invokeSuspend(Unit)
            4 -> return (create(p1 as CoroutineScope, p2 as ContinuationHandle) as ChatRequestCoroutine).invokeSuspend(Unit)
            5 -> return (create(p1 as CoroutineScope, p2 as ContinuationHandle) as ChatRequestCoroutine).invokeSuspend(Unit)
            else -> return (create(p1 as CoroutineScope, p2 as ContinuationHandle) as ChatRequestCoroutine).invokeSuspend(Unit)
        }
    }

    /**
     * Every branch follows the same shape. With label 0, it runs the setup, sets label to 1 just
     * before its one suspending call and returns COROUTINE_SUSPENDED if the callee suspends. With
     * label 1, it first passes result to throwOnFailure and then runs the tail.
     */
    override fun invokeSuspend(result: Any?): Any? {
        when (variant) {
            0 -> {
                val owner = third as InputSessionOwner
                val host = first as InputSessionHost
                val suspended = COROUTINE_SUSPENDED
                val state = label
                val failure: Throwable
                if (state != 0) {
                    if (state != 1) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // A resume means startInputMethod came back. This body treats that as an error
                    // in both cases: a failed result is rethrown, and otherwise a
                    // NothingReturnedException is thrown. Either one is caught into failure.
                    failure = try {
                        CoreFunctions.throwOnFailure(result)
                        throw NothingReturnedException()
                    } catch (t: Throwable) {
                        t
                    }
                } else {
                    CoreFunctions.throwOnFailure(result)
                    val scope = receiver as CoroutineScope
                    val view = host.view
                    val manager = InputMethodManagerRef(view)
                    val request = InputMethodRequest(host.view, RequestCallback(fourth as ImeOptionsSource), manager)
                    if (InputFeatures.isEnabled) {
                        CoroutineBuilders.launch(scope, null, InputSessionLaunchBlock(owner, manager, null, 2), 3)
                    }
                    val callback = second as ValueCallback?
                    if (callback != null) {
                        // The optional callback receives the request before it becomes the active
                        // session and before the input method is started.
                        callback.accept(request)
                    }
                    // The session is published before startInputMethod runs. The end of this branch clears it on
                    // every ending, including a synchronous throw from the call and cancellation.
                    owner.activeSession = request
                    failure = try {
                        // label must be 1 before the call so that a later resume enters the
                        // state-1 branch.
                        label = 1
                        host.startInputMethod(request, this)
                        return suspended
                    } catch (t: Throwable) {
                        t
                    }
                }
                owner.activeSession = null
                // Both the resume branch and a synchronous throw from startInputMethod reach this
                // throw.
                throw failure
            }
            1 -> {
                val config = third as GestureConfig
                val hub = second as EventHub
                val tracked = first as TrackedState
                val suspended = COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoreFunctions.throwOnFailure(result)
                } else {
                    CoreFunctions.throwOnFailure(result)
                    val scope = receiver as ScrollingScope
                    tracked.startValue = EventHub.initialFor(hub, config)
                    val step = TrackingStep(hub, fourth as Job, scope, 1)
                    val finish = TrackingFinish(hub, tracked, config, 1)
                    label = 1
                    // When track finishes without suspending, Unit is returned at once. A resume
                    // only checks the result.
                    if (tracked.track(step, finish, this) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            2 -> {
                val session = receiver as TextFieldSession
                val suspended = COROUTINE_SUSPENDED
                val state = label
                // Holds a failure from either the resume or the setup so that endSession runs
                // before the failure is rethrown.
                var failure: Throwable? = null
                if (state != 0) {
                    if (state != 1) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    try {
                        CoreFunctions.throwOnFailure(result)
                    } catch (t: Throwable) {
                        failure = t
                    }
                } else {
                    CoreFunctions.throwOnFailure(result)
                    try {
                        // The flow is built from reads of the captured MutableStateRef. Its values
                        // go to a SessionCollector that holds the session, input service, field
                        // value and options.
                        val reader = StateReader(first as MutableStateRef, 0)
                        val flowBlock = SnapshotFlowBlock(reader, null)
                        val flow = FlowWrapper(29, flowBlock)
                        val collector = SessionCollector(
                            session,
                            second as InputService,
                            third as FieldValue,
                            fourth as InputOptions,
                            1
                        )
                        label = 1
                        if (flow.collect(collector, this) === suspended) {
                            return suspended
                        }
                    } catch (t: Throwable) {
                        failure = t
                    }
                }
                // endSession runs when collect returns, when it throws synchronously or when it
                // resumes with a failure. Only a suspension bypasses this line, and the later
                // resume reaches it.
                CommonFunctions.endSession(session)
                if (failure != null) {
                    throw failure
                }
                return Unit
            }
            3 -> {
                val suspended = COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoreFunctions.throwOnFailure(result)
                } else {
                    CoreFunctions.throwOnFailure(result)
                    val target = receiver as BringIntoViewTarget
                    val value = first as FieldValueSnapshot
                    val measureSpec = (second as TextFieldSession).measureSpec
                    val layout = (third as LayoutResultHolder).layout
                    val mapping = fourth as OffsetTranslator
                    label = 1
                    // The offset is TextRanges.rangeMax of the selection, passed through
                    // toTransformed so that it indexes the layout's text.
                    val offset = mapping.toTransformed(TextRanges.rangeMax(value.selection))
                    val rect: Bounds
                    // Example for text of length 3. Offset 1 uses cursorRect(1). Offset 3 is not
                    // below the length, so cursorRect(2) is used. Offset 0 reaches the last branch
                    // only when the text is empty.
                    if (offset < layout.input.text.content.length) {
                        rect = layout.cursorRect(offset)
                    } else if (offset != 0) {
                        rect = layout.cursorRect(offset - 1)
                    } else {
                        // Пустой текст: высота строки по стилю по умолчанию
                        val size = TextSizing.defaultSize(measureSpec.style, measureSpec.density, measureSpec.fontResolver)
                        // The height is the low 32 bits of the packed value from defaultSize, read
                        // as an Int and converted to Float. The rect is 1 wide and sits at the
                        // origin.
                        rect = Bounds(0.0f, 0.0f, 1.0f, (size and 0xffffffffL).toInt().toFloat())
                    }
                    val outcome = target.bringIntoView(rect, this)
                    // Any outcome other than COROUTINE_SUSPENDED is mapped to Unit, so the body
                    // suspends only when bringIntoView does.
                    if ((if (outcome !== suspended) Unit else outcome) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            4 -> {
                val controller = receiver as MainViewModel
                val suspended = COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                } else {
                    CoreFunctions.throwOnFailure(result)
                }
                var failure: Throwable? = null
                try {
                    try {
                        if (state != 0) {
                            // On resume, the send's result is checked inside the inner try. A
                            // failed send therefore reaches the catches below, just as a
                            // synchronous throw from sendMessage does.
                            CoreFunctions.throwOnFailure(result)
                        } else {
                            val client = controller.client
                            val settings: QAgentSettings = controller.currentState().settings
                            val password = first as String
                            val history = second as List<*>
                            val handler = ChatReplyHandler(controller, third as Conversation, fourth as ChatMessage, null, 6)
                            label = 1
                            if (client.sendMessage(settings, password, history, handler, this) === suspended) {
                                return suspended
                            }
                        }
                        // Success, cancellation and error each store a copy of the current state.
                        // The copies differ in the status string and the final argument, and only
                        // the error path fills the argument after the status, using the exception
                        // message or a fixed fallback.
                        controller.updateState(
                            ChatUiState.copy(
                                controller.currentState(), null, null, null, null, false,
                                "\u0413\u043e\u0442\u043e\u0432\u043e", null, false, false, null,
                                975
                            )
                        )
                    } catch (e: CancellationException) {
                        // This catch must come before the Exception catch, because
                        // CancellationException is an Exception. kotlinx.coroutines cancellation
                        // uses this same class, so a cancelled send lands here rather than on the
                        // error path.
                        controller.updateState(
                            ChatUiState.copy(
                                controller.currentState(), null, null, null, null, false,
                                "\u041e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u043e", null,
                                false, false, null, 975
                            )
                        )
                    } catch (e: Exception) {
                        val current = controller.currentState()
                        val message = e.message
                        controller.updateState(
                            ChatUiState.copy(
                                current, null, null, null, null, false, "\u041e\u0448\u0438\u0431\u043a\u0430",
                                message
                                    ?: "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u043e\u0442\u0432\u0435\u0442.",
                                false, false, null, 911
                            )
                        )
                    }
                } catch (t: Throwable) {
                    // Anything that escapes the inner handlers, such as an Error or a throw from
                    // updateState, is held so that the request bookkeeping below still runs.
                    failure = t
                }
                // finishRequest and the clearing of requestJob run for every outcome that reaches
                // this point, before any held failure is rethrown.
                controller.finishRequest()
                controller.requestJob = null
                if (failure != null) {
                    throw failure
                }
                return Unit
            }
            5 -> {
                val suspended = COROUTINE_SUSPENDED
                val state = label
                val job: Job
                val handle: ObserverHandle
                var failure: Throwable? = null
                if (state == 0) {
                    CoreFunctions.throwOnFailure(result)
                    // The Job of the receiver scope becomes the recomposer's runner job.
                    job = (receiver as CoroutineScope).coroutineContext.job
                    val recomposer = second as CompositionRecomposer
                    // Under stateLock, a stored closeCause is rethrown as it is. A phase at or
                    // before ShuttingDown in enum order is refused, and so is a runner job that is
                    // already set. Only if all three checks pass does this job claim the
                    // recomposer.
                    synchronized(recomposer.stateLock) {
                        val cause = recomposer.closeCause
                        if (cause != null) {
                            throw cause
                        }
                        if ((recomposer.phase.value as RecomposerPhase).compareTo(RecomposerPhase.ShuttingDown) <= 0) {
                            throw IllegalStateException("Recomposer shut down")
                        }
                        if (recomposer.runnerJob != null) {
                            throw IllegalStateException("Recomposer already running")
                        }
                        recomposer.runnerJob = job
                        recomposer.updateStateLocked()
                    }
                    // After the global snapshot is advanced, an apply observer for this recomposer
                    // is appended to the global list under GlobalSnapshots.lock. handle wraps the
                    // observer so that teardown can remove it.
                    val observer = SnapshotApplyObserver(6, second as CompositionRecomposer)
                    GlobalSnapshots.advance(GlobalSnapshots.current)
                    synchronized(GlobalSnapshots.lock) {
                        GlobalSnapshots.applyObservers = ListOps.plus(GlobalSnapshots.applyObservers, observer)
                    }
                    handle = ObserverHandle(2, observer)
                    val info = (second as CompositionRecomposer).info
                    // Добавляем info в конец упорядоченного множества запущенных экземпляров
                    var previous: OrderedPersistentSet
                    var updated: OrderedPersistentSet
                    // The update is lock-free: read the set, build the new set and compareAndSet;
                    // if another thread changed the value, the CAS fails and the loop rebuilds. If
                    // info is already present, updated is previous and the loop exits without
                    // writing. Example: with only A present (first A, last A, links end and end),
                    // adding B makes A's next link B, gives B the links (A, end) and makes B the
                    // last element.
                    do {
                        val running = CompositionRecomposer.runningInstances
                        previous = running.value as OrderedPersistentSet
                        val end = Sentinels.endOfChain
                        val links = previous.links
                        if (links.containsKey(info)) {
                            updated = previous
                        } else if (previous.isEmpty()) {
                            val withInfo = links.plusEntry(info, SetLinks(end, end))
                            updated = OrderedPersistentSet(info, info, withInfo)
                        } else {
                            val last = previous.last
                            val lastLinks = links.get(last) as SetLinks
                            val withInfo = links.plusEntry(last, SetLinks(lastLinks.previous, info))
                                .plusEntry(info, SetLinks(last, end))
                            updated = OrderedPersistentSet(previous.first, info, withInfo)
                        }
                    } while (previous !== updated && !running.compareAndSet(previous, updated))
                    // The cleanup after the catch covers only failures from here on. Earlier throws happen
                    // before anything is registered.
                    try {
                        val current = second as CompositionRecomposer
                        val compositions = synchronized(current.stateLock) {
                            // The list of known compositions is read under stateLock, but
                            // invalidateAll runs after that lock is released.
                            current.knownCompositionsLocked()
                        }
                        val size = compositions.size
                        // Every known composition is invalidated before the runner block starts.
                        for (index in 0 until size) {
                            (compositions[index] as ManagedComposition).invalidateAll()
                        }
                        val block = RunnerScopeBlock(third as RunnerBlock, fourth as ParentFrameClock, null, 12)
                        // job and handle are stored in fields because locals do not survive
                        // suspension. The resume branch reads them back.
                        receiver = job
                        first = handle
                        label = 1
                        val outcome = ScopeBuilders.coroutineScope(block, this)
                        if (outcome === suspended) {
                            return suspended
                        }
                    } catch (t: Throwable) {
                        failure = t
                    }
                } else {
                    if (state != 1) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    handle = first as ObserverHandle
                    job = receiver as Job
                    try {
                        CoreFunctions.throwOnFailure(result)
                    } catch (t: Throwable) {
                        failure = t
                    }
                }
                // Teardown runs whether the block finished normally or failed. The observer is
                // disposed, and runnerJob is cleared only while it still holds this job, so a
                // different runner job is left in place. State is then recomputed and info is
                // removed from the running set.
                handle.dispose()
                val recomposer = second as CompositionRecomposer
                synchronized(recomposer.stateLock) {
                    if (recomposer.runnerJob === job) {
                        recomposer.runnerJob = null
                    }
                    recomposer.updateStateLocked()
                }
                RecomposerInfo.removeRunning((second as CompositionRecomposer).info)
                if (failure != null) {
                    throw failure
                }
                return Unit
            }
            else -> {
                val suspended = COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoreFunctions.throwOnFailure(result)
                } else {
                    CoreFunctions.throwOnFailure(result)
                    val scope = receiver as CoroutineScope
                    val pointer = first as PointerInputHandle
                    // GestureLoopBlock gets the scope, press callback, optional value callback and
                    // tap state, and forEachGesture runs it against the pointer input.
                    val loop = GestureLoopBlock(
                        scope,
                        third as PressCallback,
                        second as ValueCallback?,
                        fourth as TapState,
                        null
                    )
                    label = 1
                    if (CommonFunctions.forEachGesture(pointer, loop, this) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
        }
    }

    /**
     * Variant-5 constructor. create later sets receiver to the scope, which the body replaces with
     * the job. first stays null until it takes the observer handle.
     */
    constructor(
        recomposer: CompositionRecomposer,
        block: RunnerBlock,
        clock: ParentFrameClock,
        completion: ContinuationHandle?,
    ) : super(2, completion) {
        variant = 5
        second = recomposer
        third = block
        fourth = clock
    }

    /**
     * Constructor without a receiver, used by create for variants 0 and 1, which assign receiver
     * right after.
     */
    constructor(
        first: Any?,
        second: Any?,
        third: Any?,
        fourth: Any?,
        completion: ContinuationHandle?,
        variant: Int,
    ) : super(2, completion) {
        this.variant = variant
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
    }

    /**
     * Gesture-loop constructor that fixes variant to 6. The value callback may be null.
     */
    constructor(
        pointer: PointerInputHandle,
        onPress: PressCallback,
        callback: ValueCallback?,
        tapState: TapState,
        completion: ContinuationHandle?,
    ) : super(2, completion) {
        variant = 6
        first = pointer
        third = onPress
        second = callback
        fourth = tapState
    }
}
