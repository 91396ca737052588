package unnamed

class PlaybackUpdater(private val owner: ai) {

    suspend fun update(label: yx0, value: dq0) {
        if (owner.x) {
            // Nothing is sent while owner.t is null.
            val token = owner.t ?: return
            ha0.C(k(label, value.a, token, owner, null))
        }
    }
}
