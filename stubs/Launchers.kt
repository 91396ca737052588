// Stands in for the compiler's suspend-lambda classes that launch and collect, with the small owner
// types ActionRunner, PlaybackUpdater and ScopedLauncher pass.
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Collects the owner's upstream into [action], passing on only changes kept in [source]. */
class UpstreamCollectBlock(
    @JvmField val source: ValueRef,
    @JvmField val scope: CoroutineScope,
    @JvmField val owner: FlowOwner,
    @JvmField val action: FlowCollector<Any?>,
    @JvmField val variant: Int,
    completion: ContinuationHandle? = null,
) : SuspendBlock(completion) {
    override fun copy(completion: ContinuationHandle) = UpstreamCollectBlock(source, scope, owner, action, variant, completion)
    override suspend fun body() = owner.upstream.collect(FlowTransformer(source, action))
}

class UpdateLabel

/** A player: [enabled] on, [token] its token, [send] sends an update. */
abstract class PlaybackOwner {
    @JvmField var enabled = false
    @JvmField var token: Any? = null
    abstract suspend fun send(label: UpdateLabel, value: Long, token: Any)
}

/** Sends the label, value and token through [owner]. */
class PlaybackSendBlock(
    @JvmField val name: UpdateLabel,
    @JvmField val value: Long,
    @JvmField val token: Any,
    @JvmField val owner: PlaybackOwner,
    completion: ContinuationHandle?,
) : SuspendBlock(completion) {
    override fun copy(completion: ContinuationHandle) = PlaybackSendBlock(name, value, token, owner, completion)
    override suspend fun body() = owner.send(name, value, token)
}

fun interface EventCallback {
    fun onEvent(event: Any?)
}

/** Notices to an owner: a = cancelled. */
enum class Notice { a }

/** A session owner: [current] the current start interaction, [listener] told of notices. */
class SessionOwner {
    @JvmField val current = MutableStateRef(null)
    @JvmField var listener: EventCallback? = null
}

/** Holds a session's last value. */
class LastValue {
    @JvmField var value: Any? = null
}

/** A session on the receiver's interaction source: emits [first], relays [source] to [sink], emits [second], reports the last value. */
class SessionBlock(
    @JvmField val second: Interaction,
    @JvmField val last: LastValue,
    @JvmField val state: MutableStateRef,
    @JvmField val source: Flow<Any?>,
    @JvmField val callback: EventCallback,
    @JvmField val first: Interaction,
    @JvmField val sink: FlowCollector<Any?>,
    completion: ContinuationHandle?,
) : SuspendBlock(completion) {
    override fun copy(completion: ContinuationHandle) = SessionBlock(second, last, state, source, callback, first, sink, completion)
    override suspend fun body() {
        val interactions = receiver as MutableInteractionSource
        interactions.emit(first)
        state.value = first
        source.collect {
            last.value = it
            sink.emit(it)
        }
        state.value = null
        interactions.emit(second)
        callback.onEvent(last.value)
    }
}
