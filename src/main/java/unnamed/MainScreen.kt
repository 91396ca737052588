/*
 * Draws the chat screen through UiComposer. The screen has a top row of controls, an optional
 * conversation list, the selected conversation's messages, a status line, an error line and an
 * input row, plus a settings panel while settings are open. MainScreen.render either redraws from
 * the view model's current state or skips the group when shouldRender declines. Every control only
 * calls a MainViewModel method, so changes return through the view model's state and reach the
 * next render.
 */
package unnamed

import android.graphics.Color
import android.text.InputType
import android.view.Gravity
import android.widget.ScrollView
import xyz.syvofen.qagent.mobile.data.QAgentSettings

object MainScreen {
    @JvmStatic
    fun render(viewModel: MainViewModel, composer: UiComposer, changed: Int) {
        // Bit 0 of changed, and whether its low two bits differ from 2, decide through
        // shouldRender whether to draw. Example: changed = 2 passes 0 and false.
        if (composer.shouldRender(changed and 1, (changed and 3) != 2)) {
            screenContent(viewModel.currentState(), composer, viewModel)
        } else {
            composer.skipToGroupEnd()
        }
    }
}

private fun UiComposer.show(kind: Int) = DispatchFunction(kind, 0.toByte()).invoke(this, 0)

private fun UiComposer.text(text: String) =
    TextLabel.render(text, null, 0L, 0L, null, 0L, 0L, 0, true, 0, 0, null, this, 0, 0, 0)

/**
 * Wraps show(kind) in a clickable that runs action when tapped.
 */
private fun UiComposer.control(kind: Int, action: () -> Unit) = clickable(action) { show(kind) }

private fun UiComposer.button(word: String, action: () -> Unit) = clickable(action) { text(word) }

/** The screen drawn from [state]; without a view model (the preview) the controls do nothing. */
internal fun screenContent(state: ChatUiState, composer: UiComposer, viewModel: MainViewModel?) = with(composer) {
    column {
        row {
            // Sends the negation of the current flag, so a second tap closes the list.
            control(3) { viewModel?.showConversations(!state.conversationsOpen) }
            show(6)
            text("QAgent")
            control(5) { viewModel?.newConversation() }
            control(4) { viewModel?.openSettings() }
        }
        if (state.conversationsOpen) {
            // The list and the message area both take weight 1f and share the height while the
            // list is open.
            group(ScrollView(context), 1f) {
                column {
                    control(13) { viewModel?.newConversation() }
                    // Titles need not be unique, because each button selects by id.
                    for (conversation in state.conversations) button(conversation.title) { viewModel?.select(conversation.id) }
                }
            }
        }
        group(ScrollView(context), 1f) {
            column {
                // Before conversations load, selectedId is null and no conversation matches, so
                // the area stays empty.
                for (message in state.conversations.find { it.id == state.selectedId }?.messages.orEmpty()) {
                    // User messages align to the end; every other role aligns to the start.
                    text(message.content).gravity = if (message.role == "user") Gravity.END else Gravity.START
                }
            }
        }
        text(state.status)
        state.error?.let { text(it).setTextColor(Color.RED) }
        row {
            textField("input", state.input, "Сообщение", weight = 1f) { viewModel?.updateInput(it) }
            // While a request runs, the send button is replaced by a control that calls stop().
            if (state.isSending) control(7) { viewModel?.stop() } else button("Отправить") { viewModel?.send() }
        }
    }
    // The settings panel is added after the main column, not inside it.
    if (state.settingsOpen) settings(state, composer, viewModel)
}

private fun settings(state: ChatUiState, composer: UiComposer, viewModel: MainViewModel?) = with(composer) {
    val settings = state.settings
    group(ScrollView(context)) { column {
        show(8)
        show(9)
        // The fields start from the stored settings, and their text is read only when the save
        // button is clicked, so edits stay in the views until then.
        val endpoint = textField("endpoint", settings.endpoint)
        show(10)
        val model = textField("model", settings.model)
        show(11)
        val user = textField("user", settings.username)
        text("Пароль")
        // A masked field that shows the password loaded by openSettings, or nothing when none is
        // in state.
        val password = textField("password", state.password.orEmpty(), type = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        text("Температура")
        val temperature = textField("temperature", settings.temperature.toString())
        show(12)
        val prompt = textField("prompt", settings.systemPrompt)
        row {
            button("Сохранить") {
                // An unparseable temperature, such as "warm", falls back to QAgentSettings'
                // default by using the constructor without it.
                val t = temperature.text.toString().toDoubleOrNull()
                val e = endpoint.text.toString()
                val m = model.text.toString()
                val u = user.text.toString()
                val p = prompt.text.toString()
                viewModel?.saveSettings(if (t == null) QAgentSettings(e, m, u, systemPrompt = p) else QAgentSettings(e, m, u, t, p), password.text.toString())
            }
            button("Отмена") { viewModel?.closeSettings() }
        }
    } }.apply {
        setBackgroundColor(Color.WHITE)
        // Making the panel clickable makes it consume taps, so they do not reach the views behind
        // it.
        isClickable = true
    }
}
