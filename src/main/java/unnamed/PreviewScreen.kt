/*
 * Draws the main screen from a fixed sample conversation and sample settings, without a view
 * model, so screenContent's controls do nothing. It applies the same shouldRender check as
 * MainScreen.render and returns after skipToGroupEnd when nothing needs drawing.
 */
package unnamed

import xyz.syvofen.qagent.mobile.data.ChatMessage
import xyz.syvofen.qagent.mobile.data.Conversation
import xyz.syvofen.qagent.mobile.data.QAgentSettings

object PreviewScreen {
    @JvmStatic
    fun render(changed: Int, composer: UiComposer) {
        if (!composer.shouldRender(changed and 1, (changed and 3) != 2)) return composer.skipToGroupEnd()
        val sample = Conversation(
            title = "Пример",
            messages = mutableListOf(
                ChatMessage(role = "user", content = "Как прочитать файл построчно?"),
                ChatMessage(role = "assistant", content = "Откройте его и читайте в цикле по строкам."),
            ),
        )
        val settings = QAgentSettings("https://assistant.example", "qwen3.8:27b")
        screenContent(ChatUiState(settings, listOf(sample), sample.id, "", false, "", null, false, false, null), composer, null)
    }
}
