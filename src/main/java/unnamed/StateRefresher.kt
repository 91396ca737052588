/*
 * Forwards refresh requests to the controller's primary or secondary target.
 */
package unnamed

class StateRefresher(private val owner: RefreshHost) {

    suspend fun refresh() {
        owner.controller.primary.refresh()
    }

    suspend fun refreshAlternate() {
        owner.controller.secondary.reload()
    }
}
