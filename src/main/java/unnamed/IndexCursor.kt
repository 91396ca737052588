package unnamed

class IndexCursor(
    private val root: LinkedEntryMap,
    private val target: EntryCursor
) {
    suspend fun run(scope: SequenceBuilder) {
        val table = root.table
        val links = table.links
        var index = table.head
        // Int.MAX_VALUE marks the end of the chain.
        while (index != Int.MAX_VALUE) {
            // bits 31..61 of a link hold the index of the next entry
            val next = (links[index] shr 31 and 0x7FFF_FFFFL).toInt()
            // Set before yielding, so the target sees the index of the entry being yielded.
            target.currentIndex = index
            scope.yieldValue(root.table.entries[index])
            // next was read before the yield, so a link changed while suspended does not redirect
            // the walk.
            index = next
        }
    }
}
