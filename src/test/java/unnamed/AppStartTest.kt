/*
 * Starts MainActivity under Robolectric against a local ChatServer and checks the rendered screen
 * from start to reply. Settings and the password are stored before the activity is built. The
 * screen's text lines are printed and checked for the main controls. Then a message is typed and
 * sent, and the test waits for the DONE status and the echoed reply.
 */
package unnamed

import android.view.View
import android.widget.EditText
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import xyz.syvofen.qagent.mobile.MainActivity
import xyz.syvofen.qagent.mobile.data.LocalStore
import xyz.syvofen.qagent.mobile.data.QAgentSettings

/** The app's start here: MainActivity under Robolectric, pointed at the chat-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startShowsTheMainScreen() = ChatServer("qagent", "secret").use { server ->
        val app = RuntimeEnvironment.getApplication()
        installAndroidKeyStore()
        // Stored before the activity exists, so the view model reads these settings when it is
        // created.
        LocalStore(app).saveSettings(QAgentSettings(endpoint = server.url, model = "qwen3.8:27b"))
        SecureStore(app).setPassword("secret")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A condition that is always true just runs the main looper once, so pending work is
        // drawn.
        waitFor { true }
        fun show(title: String) = screenLines(activity.window.decorView).also { lines ->
            println(title)
            lines.forEach { println("  $it") }
        }
        val lines = show("Screen of MainActivity (server stand-in at ${server.url}):")
        for (control in listOf("Открыть разговоры", "Новый разговор", "Настройки", "Отправить")) {
            assertTrue(control, lines.any { control in it })
        }
        val model = activity.mainViewModel()
        // Conversations load asynchronously, and send does nothing until a conversation is
        // selected.
        waitFor { model.currentState().selectedId != null }
        val input = allViews(activity.window.decorView).filterIsInstance<EditText>().first()
        input.setText("hello from the start")
        waitFor { true }
        (activity.window.decorView.findByText("Отправить")!!.parent as View).performClick()
        waitFor { screenLines(activity.window.decorView).contains(DONE) }
        assertTrue(show("After sending a message:").contains("Echo: hello from the start"))
    }
}
