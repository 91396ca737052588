/*
 * Holds the chat screen's state in a StateFlow and applies each user action to it. ChatUiState is
 * an immutable snapshot that is replaced by a copy on every change. MainViewModel reads settings
 * synchronously and loads conversations in a coroutine. send adds the user message and an empty
 * assistant reply, saves them, and launches the request job that fills the reply. Conversation
 * writes pass through a Mutex so they run one at a time. The password stays in SecureStore and is
 * copied into state only while settings are open.
 */
package unnamed

import android.app.Application
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import xyz.syvofen.qagent.mobile.data.ChatMessage
import xyz.syvofen.qagent.mobile.data.Conversation
import xyz.syvofen.qagent.mobile.data.LocalStore
import xyz.syvofen.qagent.mobile.data.QAgentSettings

data class ChatUiState(
    val settings: QAgentSettings,
    val conversations: List<Conversation>,
    val selectedId: String?,
    val input: String,
    val isSending: Boolean,
    val status: String,
    val error: String?,
    val settingsOpen: Boolean,
    val conversationsOpen: Boolean,
    val password: String?,
) {
    /**
     * Nullable fields that are not kept take p exactly as given, even null. Non-null fields that
     * are not kept need a non-null p, or !! throws. Example: mask 0b1111110111 clears only bit 3,
     * so only input is replaced.
     */
    companion object {
        /** Bit i of mask set: field i keeps its current value. */
        @JvmStatic
        fun copy(
            state: ChatUiState, p0: QAgentSettings?, p1: List<Conversation>?, p2: String?, p3: String?, p4: Boolean,
            p5: String?, p6: String?, p7: Boolean, p8: Boolean, p9: String?, mask: Int,
        ): ChatUiState {
            fun keep(i: Int) = mask and (1 shl i) != 0
            return ChatUiState(
                if (keep(0)) state.settings else p0!!,
                if (keep(1)) state.conversations else p1!!,
                if (keep(2)) state.selectedId else p2,
                if (keep(3)) state.input else p3!!,
                if (keep(4)) state.isSending else p4,
                if (keep(5)) state.status else p5!!,
                if (keep(6)) state.error else p6,
                if (keep(7)) state.settingsOpen else p7,
                if (keep(8)) state.conversationsOpen else p8,
                if (keep(9)) state.password else p9,
            )
        }
    }
}

class MainViewModel(application: Application) : StoredModel() {
    private val store = LocalStore(application)
    private val passwords = SecureStore(application)
    /**
     * Serialises the writes of conversations launched by finishRequest.
     */
    private val saving = Mutex()
    /**
     * The first state already has settings, while conversations are empty and selectedId is null
     * until init finishes loading.
     */
    private val mutableState = MutableStateFlow(
        ChatUiState(store.loadSettings(), emptyList(), null, "", false, "", null, false, false, null)
    )
    val state: StateFlow<ChatUiState> = mutableState
    val client = ChatApiClient()
    var requestJob: Job? = null

    init {
        modelScope.launch {
            // An empty store yields one fresh Conversation, so loaded is never empty and maxBy
            // cannot throw. The most recently updated conversation is selected.
            val loaded = store.loadConversations().ifEmpty { mutableListOf(Conversation()) }
            mutableState.update { it.copy(conversations = loaded, selectedId = loaded.maxBy { c -> c.updatedAt }.id) }
        }
    }

    fun currentState(): ChatUiState = mutableState.value

    /**
     * Replaces the whole state in a single assignment, unlike update, which retries its transform
     * on a concurrent change.
     */
    fun updateState(state: ChatUiState) {
        mutableState.value = state
    }

    fun updateConversation(conversation: Conversation) {
        // Matches by id; a conversation whose id is not in the list changes nothing.
        mutableState.update { s -> s.copy(conversations = s.conversations.map { if (it.id == conversation.id) conversation else it }) }
    }

    fun finishRequest() {
        // The state is read after the lock is taken, so each save writes the conversations as they
        // are at that moment, and a later save writes newer data.
        modelScope.launch { saving.withLock { store.saveConversations(mutableState.value.conversations) } }
    }

    fun updateInput(text: String) = mutableState.update { it.copy(input = text) }

    fun send() {
        val state = mutableState.value
        val text = state.input.trim()
        val conversation = state.conversations.firstOrNull { it.id == state.selectedId }
        // Blank input, or no selected conversation (as before loading ends), sends nothing.
        if (text.isEmpty() || conversation == null) return
        // history ends with the new user message and is what the request sends. The empty
        // assistant reply is added only to the stored conversation, for the stream to fill.
        val history = conversation.messages + ChatMessage(role = "user", content = text)
        val reply = ChatMessage(role = "assistant", content = "")
        // Only a conversation still carrying the default title is renamed, to the message's first
        // line cut to 40 characters.
        val title = if (conversation.title == Conversation().title) text.lineSequence().first().take(40) else conversation.title
        val updated = conversation.copy(title = title, updatedAt = System.currentTimeMillis(), messages = (history + reply).toMutableList())
        updateConversation(updated)
        mutableState.update { it.copy(input = "", isSending = true, status = "Отправка…", error = null) }
        // Saves at once, so the user message is kept even if the request later fails.
        finishRequest()
        val block = ChatRequestCoroutine(this, passwords.getPassword(), history, updated, reply, null, 4)
        // Kept so that stop() can cancel the job.
        requestJob = CoroutineBuilders.launch(modelScope, null, block, 3)
    }

    fun stop() {
        // Both are cancelled: the job for the coroutine, and client.cancel() for the HTTP call,
        // because cancelling the coroutine does not interrupt its blocking read.
        requestJob?.cancel()
        client.cancel()
    }

    fun newConversation() {
        val conversation = Conversation()
        mutableState.update {
            // The new conversation goes last and becomes selected, and the list panel closes.
            it.copy(conversations = it.conversations + conversation, selectedId = conversation.id, conversationsOpen = false)
        }
        finishRequest()
    }

    fun select(id: String) = mutableState.update { it.copy(selectedId = id, conversationsOpen = false) }

    fun showConversations(open: Boolean) = mutableState.update { it.copy(conversationsOpen = open) }

    /**
     * The password is held in state only while the settings panel is open; closeSettings and
     * saveSettings both clear it.
     */
    fun openSettings() = mutableState.update { it.copy(settingsOpen = true, password = passwords.getPassword()) }

    fun closeSettings() = mutableState.update { it.copy(settingsOpen = false, password = null) }

    /**
     * Settings and password are persisted before the state shows the new settings.
     */
    fun saveSettings(settings: QAgentSettings, password: String) {
        store.saveSettings(settings)
        passwords.setPassword(password)
        mutableState.update { it.copy(settings = settings, settingsOpen = false, password = null) }
    }
}
