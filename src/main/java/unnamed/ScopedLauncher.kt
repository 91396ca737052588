package unnamed

import java.util.concurrent.CancellationException

class ScopedLauncher(
    private val owner: fv,
    private val chat: hx0,
    private val source: qn,
    private val sink: wc,
    private val first: av,
    private val second: av,
    private val callback: b3,
) {

    suspend fun launch(scope: sp) {
        val state = owner.t
        try {
            en1.t(chat, wu(second, x01(), state, source, callback, first, sink, null))
        } catch (e: CancellationException) {
            // Runs on every cancellation, before deciding whether to rethrow.
            owner.x?.i(nu.a)
            // The cancellation is swallowed only while the scope is still active; if the scope
            // itself was cancelled it is rethrown.
            if (!ha0.L(scope)) {
                throw e
            }
        }
    }
}
