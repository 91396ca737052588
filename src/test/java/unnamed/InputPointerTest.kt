/*
 * Tests text input sessions, focus and cursor scrolling in a text field, press interactions,
 * pointer change tracking and node handle reuse. Most coroutine blocks are invoked by hand with a
 * Done as their completion. Done is a CompletableFuture, so a block's result can be read with
 * get() after it suspends, and COROUTINE_SUSPENDED marks a block that did not finish at once.
 */
package unnamed

import android.graphics.Typeface
import android.text.*
import android.view.View
import java.util.concurrent.CompletableFuture
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class InputPointerTest {
    val suspended = COROUTINE_SUSPENDED
    val scope = CoroutineScope(Job())
    val density = DensityInfo(1f, 1f)
    fun view() = View(RuntimeEnvironment.getApplication())

    class Done : CompletableFuture<Any?>(), ContinuationHandle {
        override val context = EmptyCoroutineContext
        override fun resumeWith(result: Any?) { complete(result) }
    }

    @Test
    fun inputSession() {
        val owner = InputSessionOwner()
        val seen = mutableListOf<Any?>()
        var resume: ContinuationHandle? = null
        var failure: Exception? = null
        val host = object : InputSessionHost {
            override val view = view()
            override fun startInputMethod(request: InputMethodRequest, continuation: ContinuationHandle): Any? {
                // Records the session that is active while the input method starts; seen[0] and
                // seen[1] must be the same session.
                seen += owner.activeSession
                resume = continuation
                // Throws the preset failure if one is set; otherwise reports suspension.
                return failure?.let { throw it } ?: suspended
            }
        }
        val block = ChatRequestCoroutine(host, ValueCallback { seen += it }, owner, object : ImeOptionsSource {}, null, 0)
        val done = Done()
        assertSame(suspended, block.invoke(scope, done))
        assertSame(seen[0], seen[1])
        // Resuming with a failed result completes done with it and clears activeSession. A failure
        // thrown while starting also leaves no active session.
        resume!!.resumeWith(FailedResult(CancellationException()))
        assertTrue((done.get() as FailedResult).exception is CancellationException)
        assertNull(owner.activeSession)
        failure = IllegalArgumentException()
        assertThrows(IllegalArgumentException::class.java) { block.invoke(scope, Done()) }
        assertNull(owner.activeSession)
        scope.cancel()
    }

    @Test
    fun textField() = runBlocking {
        val log = mutableListOf<Any>()
        val service = object : InputService {
            override fun startInput(value: FieldValue, options: InputOptions) { log += value }
            override fun stopInput() { log += "stop" }
        }
        val spec = TextMeasureSpec(TextStyle(14f), density) { Typeface.DEFAULT }
        val session = TextFieldSession(spec)
        val value = FieldValue("", 0)
        // Starting the block calls startInput with value; cancelling the job calls stopInput, so
        // log holds value and then stop.
        val job = launch { ChatRequestCoroutine(session, MutableStateRef(true), service, value, InputOptions(0, 1), null, 2).invokeSuspending(this) }
        yield()
        job.cancelAndJoin()
        assertEquals(listOf(value, "stop"), log)

        val rects = mutableListOf<Bounds>()
        val target = object : BringIntoViewTarget { override fun bringIntoView(rect: Bounds, continuation: ContinuationHandle) = rects.add(rect) }
        fun layout(s: String) = LayoutResultHolder(TextLayout(StaticLayout.Builder.obtain(s, 0, s.length, TextPaint(), 500).build()))
        val abc = layout("a\nb\nc")
        // max(4, 1) - 2 = 2
        ChatRequestCoroutine(target, FieldValue("", 4L shl 32 or 1L), session, abc, OffsetTranslator { it - 2 }, null, 3).invoke(scope, Done())
        // With empty text, the requested rect is 1 pixel wide and as tall as the default text size
        // for the style.
        ChatRequestCoroutine(target, value, session, layout(""), OffsetTranslator { it }, null, 3).invoke(scope, Done())
        val height = TextSizing.defaultSize(spec.style, spec.density, spec.fontResolver).toInt()
        assertEquals(listOf(abc.layout.cursorRect(2), Bounds(0f, 0f, 1f, height.toFloat())), rects)
    }

    @Test
    fun press() {
        val out = mutableListOf<Any>()
        val sink = object : InteractionSink { override fun emit(interaction: Any, continuation: ContinuationHandle) = out.add(interaction) }
        val root = LayoutNode(view(), density)
        val scroller = UiNode().apply { parent = root; traverseKey = TraversalKeys.scrollContainerKey }
        // Under the root, a press is emitted at once. Under a scroll container, the block suspends
        // first and emits later, read after done completes.
        for ((parent, delayed) in listOf(root to false, scroller to true)) {
            out.clear()
            val owner = ClickableOwner().apply { this.parent = parent }
            val done = Done()
            assertEquals(delayed, ValueAnimCoroutine(owner, 7L, sink, null, 0).invoke(scope, done) === suspended)
            if (delayed) done.get()
            assertSame(owner.pressInteraction, out.single())
        }
        out.clear()
        val old = PressEvent(1)
        val holder = MutableStateRef(old)
        // With a press already held, a cancel event for it is emitted first, then the new press is
        // stored and emitted.
        ValueAnimCoroutine(holder, 2L, sink, null, 2).invoke(scope, Done())
        assertSame(old, (out[0] as PressCancelEvent).press)
        assertSame(out[1], holder.value)
    }

    @Test
    fun copyWithDelta() {
        val store = SecureStore(24)
        // Each sample's position equals its time, so the expected previous positions are earlier
        // times.
        fun p(id: Long, t: Long, down: Boolean = true) = PointerSample(id, t, t, down, 1f, t + 100, 1, listOf<Any>(), 0, t)
        fun event(vararg s: PointerSample): String {
            val changes = store.copyWithDelta(TaggedPair(0, s.toList(), null)) { it - 100 }.first as LongKeyedArray
            return (0 until changes.count).joinToString(" ") { (changes.values[it] as PointerChangeRecord).run { "$id:$previousPosition,$previousDown" } }
        }
        // A pointer seen for the first time reports its own position and not down. A known pointer
        // reports its last position and down state. Pointer 1, released at 30, counts as new again
        // at 40, while pointer 2 keeps 5 from its earlier event. Entries come out in id order.
        assertEquals("1:10,false", event(p(1, 10)))
        assertEquals("1:10,true 2:5,false", event(p(2, 5), p(1, 20)))
        assertEquals("1:20,true", event(p(1, 30, false)))
        assertEquals("1:40,false 2:5,true", event(p(1, 40), p(2, 6)))
    }

    @Test
    fun nodeElementHandle() {
        val root = LayoutNode(view(), density)
        val at = object : OneArgFunction { override fun invoke(p1: Any?) = p1 }
        var style = NodeStyle(1f, 2f)
        // create builds the node, and update with equal arguments is applied once before the
        // checks.
        val node = (NodeElement(at, at, style).create() as StyledNode).apply { parent = root }
        NodeElement(at, at, style).update(node)
        // A copied, equal style keeps the handle. A different style, a new view or a new density
        // each replaces it.
        val changes = listOf({ style = style.copy() }, { style = NodeStyle(3f, 2f) }, { root.view = view() }, { root.density = DensityInfo(2f, 1f) })
        for ((i, change) in changes.withIndex()) {
            val handle = node.handle
            change()
            NodeElement(at, at, style).update(node)
            assertEquals(i != 0, handle !== node.handle)
        }
    }
}
