/*
 * A chat message; id and timestamp default to a random UUID and now.
 */
package xyz.syvofen.qagent.mobile.data

import java.util.UUID

data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: String,
    val content: String,
    val createdAt: Long = System.currentTimeMillis(),
)
