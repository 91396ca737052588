/*
 * Updates chat state and wires interaction collectors. Appending text rebuilds the message list of
 * the matching conversation and hands the copy to the view model. The launcher starts one job per
 * collector over the same source.
 */
package unnamed

import xyz.syvofen.qagent.mobile.data.ChatMessage
import xyz.syvofen.qagent.mobile.data.Conversation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

fun launchCollectors(scope: CoroutineScope, input: MutableInteractionSource, first: FlowCollector<Any?>, second: FlowCollector<Any?>) {
        CoroutineBuilders.launch(scope, null, InteractionBlock(input, first, null, 7), 1)
        CoroutineBuilders.launch(scope, null, InteractionBlock(input, second, null, 7), 1)
    }

suspend fun MessageAppender(store: MainViewModel, conversation: Conversation, message: ChatMessage, text: String) {
        val conversationId = conversation.id
        val messageId = message.id
        // If the conversation is unknown, nothing is written.
        val target = store.currentState().conversations.firstOrNull { it.id == conversationId } ?: return
        val messages = target.messages
        val updated = ArrayList<ChatMessage>(messages.size)
        for (item in messages) {
            // Only the matching message grows: "Hel" plus "lo" gives "Hello".
            updated += if (item.id == messageId) {
                item.copy(content = item.content + text)
            } else {
                item
            }
        }

        // updatedAt is refreshed on each append.
        store.updateConversation(target.copy(updatedAt = System.currentTimeMillis(), messages = ArrayList(updated)))
    }
