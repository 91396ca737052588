/*
 * Drives composition runtime pieces directly and checks what each leaves behind:
 * CompositionRecomposer runners and the global running set, DispatchFunction save kinds,
 * IndexCursor's walk over a LinkedEntryMap, SecureStore's depth-sorted set, managed values and
 * checked collector, and StateRefresher. The runner helper turns any failure into a returned
 * exception, so one test can chain runs that succeed, clash or fail and still inspect the shared
 * state after each.
 */
package unnamed

import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RuntimePiecesTest {
    /**
     * Runs the runner in the caller's coroutine, so runnerJob is that coroutine's Job, and gives
     * back what it threw, or null.
     */
    private suspend fun CoroutineScope.runner(r: CompositionRecomposer, b: RunnerBlock) =
        runCatching { ChatRequestCoroutine(r, b, object : ParentFrameClock {}, null).invokeSuspending(this) }.exceptionOrNull()
    /**
     * Lists the global set's first and last, then each link's next: idle is [end, end], one runner
     * r is [r, r, end], two are [r, r2, r2, end].
     */
    private fun chain() = (CompositionRecomposer.runningInstances.value as OrderedPersistentSet).run { listOf(first, last) + links.values.map { it.next } }

    @Test
    fun runnerRegistersRunsAndLeaves() = runBlocking {
        val own = coroutineContext[Job]
        val (r, r2) = List(2) { CompositionRecomposer() }
        var invalidated = 0
        // Each composition is invalidated once over the run, so the counter reaches 2.
        repeat(2) { r.knownCompositions += object : ManagedComposition { override fun invalidateAll() { invalidated++ } } }
        val end = Sentinels.endOfChain
        assertNull(runner(r) {
            assertSame(own, r.runnerJob)
            // A second runner on a recomposer that is already running fails at once.
            assertEquals("Recomposer already running", runner(r) {}?.message)
            assertNull(runner(r2) {
                yield()
                assertEquals(listOf(r.info, r2.info, r2.info, end), chain())
                // Each running recomposer adds one apply observer; all are gone once both have
                // left (151).
                assertEquals(2, GlobalSnapshots.applyObservers.size)
                r2.runnerJob = own
            })
            assertEquals(listOf(r.info, r.info, end), chain())
        })
        assertEquals(2, invalidated)
        assertSame(own, r2.runnerJob)
        // An exception from the block passes out unchanged, and the recomposer still leaves the
        // running set.
        assertEquals("boom", runner(r) { error("boom") }?.message)
        assertTrue(r.runnerJob == null && chain() == listOf(end, end) && GlobalSnapshots.applyObservers.isEmpty())
        r.phase.value = RecomposerPhase.ShuttingDown
        assertEquals("Recomposer shut down", runner(r) {}?.message)
        r.closeCause = Exception()
        // With the phase still ShuttingDown, the very closeCause object is thrown instead of the
        // shut-down message.
        assertSame(r.closeCause, runner(r) {})
    }

    @Test
    fun savesRegistriesAndValues() {
        val scope = object : SaveScope {}
        // Runs the save function of the given kind on one value.
        fun save(kind: Int, value: Any?) = DispatchFunction(kind, 0.toByte())(scope, value)
        // Registry ri saves nothing when i is a multiple of 3, else the map v to i.
        fun holder(n: Int) = StateRegistryHolder(mutableMapOf("r0" to 0), OpenHashMap().also {
            for (i in 0 until n) it["r$i"] = Registry { if (i % 3 == 0) emptyMap() else mapOf("v" to i) }
        })
        // Registries that save nothing are dropped, so 9 registries leave r1, r2, r4, r5, r7 and
        // r8.
        assertEquals((1..8).filter { it % 3 != 0 }.associate { "r$it" to mapOf("v" to it) }, save(25, holder(9)))
        // When every registry is dropped the result is null, not an empty map.
        assertNull(save(25, holder(1)))
        val state = MutableStateRef(MutableStateRef(1))
        assertSame(state.value, save(18, StateHolder(StateHolder.Owner(state))))
        assertEquals(1, DispatchFunction(24, 0.toByte())(0, null))
        // Both constructors give the same kind-24 function, which returns 1.
        assertEquals(1, DispatchFunction(24)(0, null))
        assertEquals(listOf("x", listOf("id", "x"), "w", listOf(1f, 2f)),
            listOf(save(26, "x"), save(27, SaveableEntry("id", "x")), save(28, ValueWrapper("w")), save(29, FloatPair(1f, 2f))))
    }

    @Test
    fun indexCursorYieldsInChainOrder() {
        // The order c, a, b fits the upper bits of the longs as links: slot 2 holds 0, and slot 0
        // holds 1.
        val table = LinkedEntryMap(EntryTable(2, longArrayOf((1L shl 31) or 2, Int.MAX_VALUE.toLong() shl 31, 0), arrayOf("a", "b", "c")))
        val cursor = EntryCursor()
        val seen = SequenceBuilder { IndexCursor(table, cursor).run(this) }.asSequence()
        // The sequence is lazy, so currentIndex is read as each element is yielded, giving that
        // element's slot.
        assertEquals(listOf("c2", "a0", "b1"), seen.map { "$it${cursor.currentIndex}" }.toList())
    }

    private class Node(override val depth: Int, val on: Boolean = true) : DepthSortedNode {
        override fun isAttached() = on
        override fun toString() = "n$depth"
    }

    @Test
    fun depthSetManagedValuesAndRunSuspend() = runBlocking {
        val set = SecureStore(10)
        val n3 = Node(3)
        listOf(n3, Node(1), Node(2)).forEach(set::add2)
        // Nodes added as depth 3, 1, 2 come back sorted by depth.
        assertEquals("[n1, n2, n3]", set.toString())
        assertEquals(listOf(true, false, "[n1, n2]"), listOf(set.remove2(n3), set.remove2(n3), set.toString()))
        // A detached node is refused by both add and remove.
        for (use in listOf(set::add2, set::remove2)) assertTrue(runCatching { use(Node(0, false)) }.isFailure)
        val values = SecureStore(19).target as ManagedValues
        assertTrue(values.entered && values.inComposition)
        val got = mutableListOf<Any?>()
        var handed: CheckedCollector? = null
        val block: suspend (CheckedCollector) -> Unit = { handed = it; it.emit("a"); error("boom") }
        val collector = object : ValueCollector { override suspend fun emit(value: Any?) { got += value } }
        assertEquals("boom", runCatching { SecureStore(5, block).runSuspend(collector) }.exceptionOrNull()?.message)
        // Once the block has ended, the handed collector refuses further emits.
        assertTrue(runCatching { handed!!.emit("b") }.isFailure)
        assertEquals(listOf("a"), got)
    }

    @Test
    fun refresherRefreshesPrimaryAndReloadsSecondary() = runBlocking {
        val log = mutableListOf<String>()
        val refresher = StateRefresher(RefreshHost(RefreshHost.Controller(
            object : Refreshable { override suspend fun refresh() { log += "p" } },
            object : Reloadable { override suspend fun reload() { log += "s" } })))
        // refresh reaches only the first controller part and refreshAlternate only the second, in
        // call order.
        refresher.refresh()
        refresher.refreshAlternate()
        assertEquals(listOf("p", "s"), log)
    }
}
