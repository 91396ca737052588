// Stands in for kotlinx.coroutines' flow internals and Compose's interaction source: the shared
// holder with its no-value marker, the abort exception, and the owner whose upstream is collected.
package unnamed

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow

/** A holder shared by a collection; it starts with nothing passed on. */
class ValueRef {
    @JvmField var value: Any? = FlowSupport.NO_VALUE
}

object FlowSupport {
    /** Nothing passed on yet. */
    @JvmField val NO_VALUE = Any()

    /** Runs the block with the interaction source as its receiver. */
    suspend fun runWith(source: MutableInteractionSource, block: BinaryFunction): Any? = block.invokeSuspending(source)
}

/** Ends a collection from inside collector [owner]. */
class AbortFlowException(@JvmField val owner: Any) : CancellationException("collection ended")

/** An interaction source: a flow of interactions. */
typealias MutableInteractionSource = MutableSharedFlow<Interaction>

/** A value owner: [deliver] hands a value to an action; blocks in [collectors] collect its [upstream]. */
class FlowOwner(@JvmField val upstream: Flow<Any?>) {
    @JvmField val collectors = ArrayList<BinaryFunction>()
    suspend fun deliver(action: FlowCollector<Any?>, input: Any?) = action.emit(input)
}
