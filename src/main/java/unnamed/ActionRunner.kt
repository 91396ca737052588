package unnamed

suspend fun ActionRunner(owner: ch, action: rz, input: Any?) {
        owner.h(action, input)
    }

suspend fun ActionRunner(owner: ch, input: sp, action: rz) {
        val scope = input
        // shared reference handed to the collector for every upstream value
        val source = y01(0)
        val gate = owner.g
        // Each call registers a fresh collector with its own state.
        gate.b(bh(source, scope, owner, action, 0))
    }
