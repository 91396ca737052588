/*
 * Runs one session block over the interaction source and notifies the listener when that run is
 * cancelled.
 */
package unnamed

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive

class ScopedLauncher(
    private val owner: SessionOwner,
    private val interactions: MutableInteractionSource,
    private val source: Flow<Any?>,
    private val sink: FlowCollector<Any?>,
    private val first: Interaction,
    private val second: Interaction,
    private val callback: EventCallback,
) {

    suspend fun launch(scope: CoroutineScope) {
        val state = owner.current
        try {
            FlowSupport.runWith(interactions, SessionBlock(second, LastValue(), state, source, callback, first, sink, null))
        } catch (e: CancellationException) {
            owner.listener?.onEvent(Notice.a)
            if (!scope.isActive) {
                throw e
            }
        }
    }
}
