/*
 * Starts MainActivity under Robolectric against a local ChatServer and uses it the way a user
 * would, through labels on screen. Control labels come from word(kind), which renders one
 * DispatchFunction into a spare FrameLayout and reads its first child, so the tests follow what
 * each control shows. press scrolls the labelled view into sight, checks it is fully shown and
 * clicks its parent; results are read from the view model's current state. Other tests check model
 * reuse after recreation, preview rendering, and the errors for a missing owner and local classes.
 */
package unnamed

import android.graphics.Rect
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import xyz.syvofen.qagent.mobile.MainActivity

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val ref = ClassRefs.of(MainViewModel::class.java)

    private fun provider(o: ViewModelOwner) = ModelProvider(o.modelStore, o.factory.value, o.creationExtras)
    /**
     * The content description wins over text; a view with neither has no label.
     */
    private fun label(v: View) = (v.contentDescription ?: (v as? TextView)?.text)?.toString()

    private fun word(kind: Int): String? {
        val v = FrameLayout(app)
        DispatchFunction(kind, 0.toByte()).invoke(UiComposer(v), 0)
        return label(v.getChildAt(0))
    }

    @Test
    fun startShowsEveryControlAndEachReachesItsAction() = ChatServer("u", "p").use { server ->
        val a = buildActivity(MainActivity::class.java).setup().get()
        val root = a.findViewById<View>(android.R.id.content)!!
        val vm = a.mainViewModel()
        fun s() = vm.currentState()
        fun edits() = allViews(root).filterIsInstance<EditText>()
        // As a user would: scroll the control into view, see it whole on the screen, press it.
        fun onScreen(v: View) = Rect().let { r -> v.measure(0, 0); v.getGlobalVisibleRect(r) && r.height() >= v.measuredHeight }
        fun press(word: String?, nth: Int = 0) {
            // nth picks among views with the same label and throws if there are too few.
            val v = allViews(root).filter { label(it) == word }[nth]
            v.requestRectangleOnScreen(Rect(0, 0, v.width, v.height), true)
            waitFor { true }
            assertTrue("$word on screen", onScreen(v))
            (v.parent as View).performClick()
            waitFor { true }
        }
        waitFor { s().selectedId != null }
        assertTrue(allViews(root).any { label(it) == word(6) })
        for (t in listOf("0.7", "warm")) {
            press(word(4))
            assertTrue((8..12).all { k -> allViews(root).any { label(it) == word(k) } })
            // Every field but the first, the message input, gets address, model, user, password
            // and temperature in that order.
            edits().drop(1).zip(listOf(server.url, "m", "u", "p", t)).forEach { (e, v) -> e.setText(v) }
            press("Сохранить")
            // Saving closes settings; 0.7 is kept as typed, while the non-numeric warm is read as
            // 0.35.
            assertEquals(listOf(false, server.url, t.toDoubleOrNull() ?: 0.35), s().let { listOf(it.settingsOpen, it.settings.endpoint, it.settings.temperature) })
        }
        press(word(4))
        press("Отмена")
        assertFalse(s().settingsOpen)
        val input = edits()[0]
        val msg = "w ".repeat(30).trim()
        input.setText(msg)
        waitFor { s().input == msg }
        // Typing into the field must not replace it with a new EditText.
        assertSame(input, edits()[0])
        press("Отправить")
        waitFor { server.requests.isNotEmpty() }
        press(word(7))
        waitFor { !s().isSending }
        // The control pressed while sending stops the request, and the status says so.
        assertEquals(STOPPED, s().status)
        press(word(3))
        assertTrue(s().conversationsOpen)
        press(word(13), 1)
        press(word(5))
        assertEquals(3, s().conversations.size)
        press(word(3))
        press(s().conversations[0].title)
        assertEquals(s().conversations[0].id, s().selectedId)
        // 27 more presses take the 3 conversations to 30, as checked below.
        repeat(27) { press(word(5)) }
        edits()[0].setText("last")
        press("Отправить")
        waitFor { !s().isSending }
        press(word(3))
        // With the list open, the message input is still fully on screen.
        assertTrue(onScreen(edits()[0]))
        press("last")
        assertEquals(listOf(30, s().conversations.last().id), listOf(s().conversations.size, s().selectedId))
        // The selected conversation shows the server's echo of the message sent.
        assertNotNull(root.findByText("Echo: last"))
    }

    @Test
    fun recreatedActivityGetsTheSameModel() {
        val c = buildActivity(MainActivity::class.java).setup()
        val vm = c.get().mainViewModel()
        c.recreate()
        // The model is kept in the activity's store, so the recreated activity gets the same one.
        assertSame(vm, c.get().mainViewModel())
        val o = c.get().owner
        // A different key gives a different instance of the same class.
        assertNotSame(vm, ModelProviderCore(o.modelStore, o.factory.value, o.creationExtras).getModel(ref, "other"))
    }

    @Test
    fun previewRendersSampleMessages() {
        for (kind in intArrayOf(23, 2)) {
            val v = FrameLayout(app)
            DispatchFunction(kind, 0.toByte()).invoke(UiComposer(v), 0)
            assertNotNull(v.findByText("Как прочитать файл построчно?"))
            assertNotNull(v.findByText("Откройте его и читайте в цикле по строкам."))
        }
    }

    @Test
    fun noOwnerFailsAndLocalClassesAreRefused() {
        // Kind 1 needs a store owner, and a bare FrameLayout provides none.
        val e = assertThrows(IllegalStateException::class.java) { DispatchFunction(1, 0.toByte()).invoke(UiComposer(FrameLayout(app)), 0) }
        assertEquals("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner", e.message)
        class Mine : StoredModel()
        val p = provider(ViewModelOwner(app))
        for (c in listOf(Mine::class.java, object : StoredModel() {}.javaClass)) {
            // Both local and anonymous model classes are refused.
            assertThrows(IllegalArgumentException::class.java) { p.get(ClassRefs.of(c)) }
        }
    }
}
