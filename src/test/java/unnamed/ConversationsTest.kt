/*
 * Checks conversation handling in MainViewModel: titles taken from the first message, switching
 * between conversations, reloading after a restart, and starting over after a damaged
 * conversations file. Each test starts a fresh model through startModel, and waits on the saved
 * file where persistence matters.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConversationsTest {
    @Test
    fun conversationsAreTitledListedAndSelectable() = ChatServer("u", "p").use { server ->
        val model = startModel().apply { configure(server, "p") }
        val long = "First question about something rather long indeed"
        model.ask(long)
        val first = model.currentState().selectedId!!
        model.ask("more")
        model.newConversation()
        model.ask("Second")
        model.showConversations(true)
        // The first title is cut to 40 characters. Asking more keeps that title, because only the
        // default title is replaced.
        assertEquals(listOf(long.take(40), "Second"), model.currentState().conversations.map { it.title })
        model.select(first)
        assertEquals(listOf(long, "Echo: $long", "more", "Echo: more"), model.selected().messages.map { it.content })
        assertFalse(model.currentState().conversationsOpen)
    }

    @Test
    fun conversationsComeBackAfterRestart() = ChatServer("u", "p").use { server ->
        val model = startModel().apply { configure(server, "p") }
        model.ask("keep me")
        waitFor { conversationsFile().isFile && "Echo: keep me" in conversationsFile().readText() }
        // A second model loading the same file gets equal conversations.
        assertEquals(model.currentState().conversations, startModel().currentState().conversations)
    }

    @Test
    fun damagedFileStartsWithFreshConversation() {
        // Unparseable JSON leads to one empty conversation instead of a failed start.
        conversationsFile().writeText("{broken")
        val conversations = startModel().currentState().conversations
        assertTrue(conversations.size == 1 && conversations[0].messages.isEmpty())
    }
}
