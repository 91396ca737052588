package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

suspend fun ActionRunner(owner: FlowOwner, action: FlowCollector<Any?>, input: Any?) {
        owner.deliver(action, input)
    }

suspend fun ActionRunner(owner: FlowOwner, scope: CoroutineScope, action: FlowCollector<Any?>) {
        // shared reference handed to the collector for every upstream value
        val source = ValueRef()
        // Each call registers a fresh collector with its own state.
        owner.collectors.add(UpstreamCollectBlock(source, scope, owner, action, 0))
    }
