/*
 * Persists settings in private shared preferences and the conversation list as JSON in the app's
 * files directory. Each setting is read synchronously and falls back to a default. Conversations
 * load and save as suspend calls on the IO dispatcher.
 */
package xyz.syvofen.qagent.mobile.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalStore(context: Context) {
    /**
     * Holding the application context keeps the store from retaining an Activity.
     */
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences("qagent-settings", Context.MODE_PRIVATE)
    private val conversationsFile = File(appContext.filesDir, "conversations.json")
    private val gson = Gson()

    /**
     * The ?: fallbacks cover getString returning null. Temperature is stored as text, so an
     * unparsable value such as "abc" also gives 0.35.
     */
    fun loadSettings(): QAgentSettings = QAgentSettings(
        endpoint = preferences.getString("endpoint", "https://assistant.example") ?: "https://assistant.example",
        model = preferences.getString("model", "qwen3.8:27b") ?: "qwen3.8:27b",
        username = preferences.getString("username", "qagent") ?: "qagent",
        temperature = preferences.getString("temperature", "0.35")?.toDoubleOrNull() ?: 0.35,
        systemPrompt = preferences.getString("systemPrompt", QAgentSettings.DEFAULT_SYSTEM_PROMPT)
            ?: QAgentSettings.DEFAULT_SYSTEM_PROMPT,
    )

    fun saveSettings(settings: QAgentSettings) {
        preferences.edit()
            .putString("endpoint", settings.endpoint)
            .putString("model", settings.model)
            .putString("username", settings.username)
            .putString("temperature", settings.temperature.toString())
            .putString("systemPrompt", settings.systemPrompt)
            .apply()
    }

    suspend fun loadConversations(): MutableList<Conversation> = withContext(Dispatchers.IO) {
        // A missing file yields an empty list rather than an error.
        if (!conversationsFile.isFile) return@withContext mutableListOf()
        // Malformed JSON, a read failure or a JSON null also yields an empty list.
        runCatching {
            val type = object : TypeToken<MutableList<Conversation>>() {}.type
            gson.fromJson<MutableList<Conversation>?>(conversationsFile.readText(), type)
        }.getOrNull() ?: mutableListOf()
    }

    suspend fun saveConversations(conversations: List<Conversation>) = withContext(Dispatchers.IO) {
        // Write to a temporary file first, then move it over the stored file.
        val tempFile = File(conversationsFile.parentFile, "${conversationsFile.name}.tmp")
        // Only the last 100 conversations are kept, so with 120 the first 20 are dropped.
        tempFile.writeText(gson.toJson(conversations.takeLast(100)))
        // When the rename fails, the temp file is copied over the target and then deleted.
        if (!tempFile.renameTo(conversationsFile)) {
            tempFile.copyTo(conversationsFile, overwrite = true)
            tempFile.delete()
        }
    }
}
