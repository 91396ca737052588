// Stands in for kotlinx.coroutines' flow internals and Kotlin's runtime helpers under the shrunk names
// the collectors use: the collector, shared holder, no-value marker, abort exception, equality, sizes.
package unnamed

import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive

/** A flow collector: flows emit into [f]. */
interface rz : FlowCollector<Any?> {
    suspend fun f(value: Any?)
    override suspend fun emit(value: Any?) = f(value)
}
typealias ph1 = rz
typealias ri1 = rz

/** A holder shared by a collection; it starts with nothing passed on. */
class y01(flags: Int) {
    @JvmField var e: Any? = en1.e
}

object en1 {
    /** Nothing passed on yet. */
    @JvmField val e = Any()

    /** Runs the block with the interaction source as its receiver. */
    suspend fun t(source: hx0, block: BinaryFunction): Any? = block.invokeSuspending(source)
}

/** Ends a collection from inside collector [a]. */
class f(@JvmField val a: Any) : CancellationException("collection ended")

object ha0 {
    @JvmStatic fun p(a: Any?, b: Any?) = a == b
    @JvmStatic fun L(scope: sp) = scope.isActive
    suspend fun C(block: BinaryFunction): Any? = coroutineScope { block.invokeSuspending(this) }
}

object oi {
    @JvmStatic fun R(items: Collection<*>) = items.size
}

object ni {
    @JvmStatic fun d0(items: List<*>) = items.lastOrNull()
}

/** An interaction source: a flow of interactions. */
typealias hx0 = MutableSharedFlow<u90>

/** A value owner: [h] hands a value to an action; blocks on gate [g] collect its upstream [a]. */
class ch(@JvmField val a: Flow<Any?>) {
    @JvmField val g = ArrayList<BinaryFunction>()
    suspend fun h(action: rz, input: Any?) = action.f(input)
}

fun ArrayList<BinaryFunction>.b(block: BinaryFunction) {
    add(block)
}
