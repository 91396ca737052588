/*
 * Tests MainViewModel against a local ChatServer that answers with "Echo: " plus the message,
 * covering streaming, history, saving, stopping and error text. The top-level helpers are also
 * used by the other tests. waitFor drains the Robolectric main looper until a condition holds.
 * startModel builds a model and waits for conversations to load. configure points the model at a
 * server, and ask sends text and waits for a given status.
 */
package unnamed

import android.os.Looper
import com.google.gson.JsonParser
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Status values the tests wait for after a request finishes, is stopped, or fails.
 */
const val DONE = "\u0413\u043e\u0442\u043e\u0432\u043e"
const val STOPPED = "\u041e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u043e"
const val FAILED = "\u041e\u0448\u0438\u0431\u043a\u0430"

fun waitFor(condition: () -> Boolean) {
    // Gives up with an IllegalStateException after 10 seconds.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Runs the queued main-looper tasks before each check, and the 20 ms sleep lets background
        // threads move on.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

fun conversationsFile() = File(RuntimeEnvironment.getApplication().filesDir, "conversations.json")

fun startModel(): MainViewModel {
    installAndroidKeyStore()
    val model = MainViewModel(RuntimeEnvironment.getApplication())
    waitFor { model.currentState().selectedId != null }
    return model
}

fun MainViewModel.configure(server: ChatServer, password: String) =
    saveSettings(currentState().settings.copy(endpoint = server.url + "/", username = "u"), password)

fun MainViewModel.ask(text: String, status: String = DONE) {
    updateInput(text)
    send()
    waitFor { currentState().status == status }
}

fun MainViewModel.selected() = currentState().let { s -> s.conversations.first { it.id == s.selectedId } }

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @Test
    fun sendStreamsReplyKeepsHistoryAndSaves() = ChatServer("u", "p").use { server ->
        val model = startModel().apply { configure(server, "p") }
        model.updateInput("  ")
        model.send()
        // Blank input adds no message and sends no request.
        assertTrue(model.selected().messages.isEmpty() && server.requests.isEmpty())
        model.ask("hello big world")
        assertEquals(listOf("hello big world", "Echo: hello big world"), model.selected().messages.map { it.content })
        model.ask("again")
        val sent = JsonParser.parseString(server.requests[1]).asJsonObject["messages"].asJsonArray
        // drop(1) skips the first element of the sent messages array; the rest must be the whole
        // history ending with the new question.
        assertEquals(listOf("hello big world", "Echo: hello big world", "again"), sent.drop(1).map { it.asJsonObject["content"].asString })
        waitFor { conversationsFile().isFile && "Echo: again" in conversationsFile().readText() }
    }

    @Test
    fun stopEndsCallAndKeepsPartialReply() = ChatServer("u", "p").use { server ->
        val model = startModel().apply { configure(server, "p") }
        // Forty words make a reply long enough to stop partway through.
        model.updateInput((1..40).joinToString(" ") { "w$it" })
        model.send()
        waitFor { model.selected().messages.last().content.length > 8 }
        model.stop()
        waitFor { model.currentState().status == STOPPED }
        val partial = model.selected().messages.last().content
        // The reply had started (Echo: w1) but never reached the last word.
        assertTrue(partial, partial.startsWith("Echo: w1") && !partial.endsWith("w40"))
        assertNull(model.requestJob)
        assertNull(model.client.activeCall.get())
        assertFalse(model.currentState().isSending)
    }

    @Test
    fun missingOrWrongPasswordShowsError() = ChatServer("u", "p").use { server ->
        val model = startModel().apply { configure(server, "") }
        model.ask("hi", FAILED)
        assertEquals("Введите пароль доступа к QAgent.", model.currentState().error)
        model.configure(server, "bad")
        model.ask("hi", FAILED)
        val error = model.currentState().error!!
        assertTrue(error, "401" in error && "wrong user or password" in error)
    }
}
