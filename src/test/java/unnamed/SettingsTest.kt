/*
 * Saves settings through one model, starts another, and checks that the settings and the password
 * come back and shape the request the chat server receives. The password is checked as kept
 * encrypted in its own preferences file, and an empty one as clearing it; a temperature that is
 * not a number reads as the default 0.35.
 */
package unnamed

import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import xyz.syvofen.qagent.mobile.data.QAgentSettings

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun savedSettingsReturnAfterRestartAndDriveRequest() = ChatServer("me", "secret").use { server ->
        val settings = QAgentSettings(server.url, "test-model", "me", 0.9, "Be brief.")
        // The first model is thrown away, so all the second sees comes from storage.
        startModel().saveSettings(settings, "secret")
        val model = startModel()
        model.openSettings()
        assertEquals(settings, model.currentState().settings)
        assertEquals("secret", model.currentState().password)
        model.ask("hi")
        // The server keeps each raw request body; the system prompt is the first message.
        val body = JsonParser.parseString(server.requests[0]).asJsonObject
        assertEquals("test-model", body["model"].asString)
        assertEquals(0.9, body["temperature"].asDouble, 0.0)
        assertEquals("Be brief.", body["messages"].asJsonArray[0].asJsonObject["content"].asString)
    }

    @Test
    fun passwordIsStoredEncryptedAndEmptyClearsIt() {
        val model = startModel()
        model.saveSettings(model.currentState().settings, "secret")
        val stored = app.getSharedPreferences("qagent-credentials", 0).all
        // Only an IV and the ciphertext are kept, and neither holds the plain password.
        assertEquals(setOf("password_iv", "password_ciphertext"), stored.keys)
        assertFalse(stored.values.any { "secret" in it.toString() })
        model.openSettings()
        assertEquals("secret", model.currentState().password)
        // Saving an empty password makes the password read back as empty.
        model.saveSettings(model.currentState().settings, "")
        model.openSettings()
        assertEquals("", model.currentState().password)
    }

    @Test
    fun nonNumericTemperatureReadsAsDefault() {
        // commit writes before the model reads, unlike apply, which may still be pending.
        app.getSharedPreferences("qagent-settings", 0).edit().putString("temperature", "warm").commit()
        assertEquals(0.35, startModel().currentState().settings.temperature, 0.0)
    }
}
