/*
 * A conversation whose title, update time and message list change in place; its id defaults to a
 * random UUID.
 */
package xyz.syvofen.qagent.mobile.data

import java.util.UUID

data class Conversation(
    val id: String = UUID.randomUUID().toString(),
    var title: String = "Новый разговор",
    var updatedAt: Long = System.currentTimeMillis(),
    val messages: MutableList<ChatMessage> = mutableListOf(),
)
