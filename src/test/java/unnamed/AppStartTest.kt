package unnamed

import android.os.Looper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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
        LocalStore(app).saveSettings(QAgentSettings(endpoint = server.url, model = "qwen3.8:27b"))
        SecureStore(app).setPassword("secret")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        val lines = screenLines(activity.window.decorView)
        println("Screen of MainActivity (server stand-in at ${server.url}):")
        lines.forEach { println("  $it") }
        for (control in listOf("Открыть разговоры", "Новый разговор", "Настройки", "Отправить")) {
            assertTrue(control, lines.any { control in it })
        }
        assertTrue(lines.any { it.startsWith("[Сообщение:") })
    }
}
