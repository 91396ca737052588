/*
 * Settings for reaching and prompting the assistant. Endpoint and model have no defaults here. The
 * default system prompt tells the model that this client has no file or command tools.
 */
package xyz.syvofen.qagent.mobile.data

data class QAgentSettings(
    val endpoint: String,
    val model: String,
    val username: String = "qagent",
    val temperature: Double = 0.35,
    val systemPrompt: String = DEFAULT_SYSTEM_PROMPT,
) {
    companion object {
        const val DEFAULT_SYSTEM_PROMPT =
            "You are QAgent Mobile, a careful senior software engineer. " +
                "Answer in the user's language and be precise. This mobile client has no filesystem or command tools, " +
                "so never claim that you inspected, changed, built, deployed, or tested anything unless the user supplied that evidence."
    }
}
