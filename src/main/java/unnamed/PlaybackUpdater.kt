/*
 * Sends a labeled offset through a scoped block, but only when the owner is enabled and holds a
 * token.
 */
package unnamed

class PlaybackUpdater(private val owner: PlaybackOwner) {

    suspend fun update(label: UpdateLabel, value: Offset) {
        if (owner.enabled) {
            // Nothing is sent while owner.token is null.
            val token = owner.token ?: return
            RuntimeSupport.runScoped(PlaybackSendBlock(label, value.packedValue, token, owner, null))
        }
    }
}
