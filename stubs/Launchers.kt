// Stands in for kotlinx.coroutines' launch helper and the compiler's suspend-lambda classes under
// shrunk names, with the small owner types ActionRunner, PlaybackUpdater and ScopedLauncher pass.
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow

typealias sp = CoroutineScope

object ck0 {
    @JvmStatic
    fun D(scope: sp, context: CoroutineContext?, block: BinaryFunction, flags: Int): Job =
        CoroutineBuilders.launch(scope, context, block, flags)
}

/** Collects the owner's upstream into [action], passing on only changes kept in [source]. */
class bh(
    @JvmField val source: y01,
    @JvmField val scope: sp,
    @JvmField val owner: ch,
    @JvmField val action: rz,
    @JvmField val variant: Int,
    completion: ContinuationHandle? = null,
) : SuspendBlock(completion) {
    override fun copy(completion: ContinuationHandle) = bh(source, scope, owner, action, variant, completion)
    override suspend fun body() = owner.a.collect(FlowTransformer(source, action))
}

/** Collects [input]'s interactions into [collector]. */
class yo(@JvmField val input: hx0, @JvmField val collector: rz, completion: ContinuationHandle?, @JvmField val variant: Int) :
    SuspendBlock(completion) {
    override fun copy(completion: ContinuationHandle) = yo(input, collector, completion, variant)
    override suspend fun body() = input.collect(collector)
}

class yx0

/** A player: [x] on, [t] its token, [s] sends an update. */
abstract class ai {
    @JvmField var x = false
    @JvmField var t: Any? = null
    abstract suspend fun s(label: yx0, value: Long, token: Any)
}

/** Sends the label, value and token through [owner]. */
class k(
    @JvmField val name: yx0,
    @JvmField val value: Long,
    @JvmField val token: Any,
    @JvmField val owner: ai,
    completion: ContinuationHandle?,
) : SuspendBlock(completion) {
    override fun copy(completion: ContinuationHandle) = k(name, value, token, owner, completion)
    override suspend fun body() = owner.s(name, value, token)
}

fun interface b3 {
    fun i(event: Any?)
}

/** Notices to an owner: a = cancelled. */
enum class nu { a }

/** A session owner: [t] the current start interaction, [x] told of notices. */
class fv {
    @JvmField val t = MutableStateRef(null)
    @JvmField var x: b3? = null
}

typealias av = u90
typealias qn = Flow<Any?>
typealias wc = rz

/** Holds a session's last value. */
class x01 {
    @JvmField var a: Any? = null
}

/** A session on the receiver's interaction source: emits [first], relays [source] to [sink], emits [second], reports the last value. */
class wu(
    @JvmField val second: av,
    @JvmField val last: x01,
    @JvmField val state: MutableStateRef,
    @JvmField val source: qn,
    @JvmField val callback: b3,
    @JvmField val first: av,
    @JvmField val sink: wc,
    completion: ContinuationHandle?,
) : SuspendBlock(completion) {
    override fun copy(completion: ContinuationHandle) = wu(second, last, state, source, callback, first, sink, completion)
    override suspend fun body() {
        val chat = receiver as hx0
        chat.emit(first)
        state.value = first
        source.collect {
            last.a = it
            sink.f(it)
        }
        state.value = null
        chat.emit(second)
        callback.i(last.a)
    }
}
