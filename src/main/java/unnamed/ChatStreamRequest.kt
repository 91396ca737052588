/*
 * Sends a streaming chat-completions POST built from the settings and the user and assistant
 * history, and passes each server-sent-event data payload to onChunk as it arrives. run checks the
 * key and builds a JSON body that opens with a system message. It encodes the body with the media
 * type's charset, then puts the new call in the client's activeCall slot and cancels any call held
 * there before. The response is read line by line until the source is exhausted. A non-2xx status
 * becomes the exception built by ChatApiClient.httpError.
 */
package unnamed

import xyz.syvofen.qagent.mobile.data.ChatMessage
import xyz.syvofen.qagent.mobile.data.QAgentSettings
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.io.IOException
import java.nio.charset.Charset
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSource

class ChatStreamRequest(
    private val apiKey: String,
    private val client: ChatApiClient,
    private val settings: QAgentSettings,
    private val messages: List<ChatMessage>,
    private val onChunk: suspend (String) -> Unit
) {
    suspend fun run() {
        val slot = client.activeCall
        // A blank key is reported through Errors.raise, and run returns before any request is
        // built, so the shared slot is never touched.
        if (apiKey.isBlank()) {
            Errors.raise("Введите пароль доступа к QAgent.")
            return
        }

        val body = JsonObject().apply {
            addProperty("model", settings.model)
            add("temperature", JsonPrimitive(settings.temperature))
            add("stream", JsonPrimitive(true))
            add(
                "messages",
                JsonArray().apply {
                    add(
                        JsonObject().apply {
                            addProperty("role", "system")
                            addProperty("content", settings.systemPrompt)
                        }
                    )
                    // Messages with any other role are dropped, so the system message from
                    // settings, placed first, is the only one of its kind the request carries.
                    messages
                        .filter { it.role == "user" || it.role == "assistant" }
                        .forEach { message ->
                            add(
                                JsonObject().apply {
                                    addProperty("role", message.role)
                                    addProperty("content", message.content)
                                }
                            )
                        }
                }
            )
        }

        val builder = ChatApiClient.newRequest(
            client,
            EndpointSupport.normalize(settings.endpoint) + "/v1/chat/completions",
            settings,
            apiKey
        )
        val json = body.toString()
        var mediaType: MediaType? = ChatApiClient.JSON_TYPE
        var charset: Charset = Charsets.UTF_8
        // If the JSON type declares no charset, the code appends "; charset=utf-8" and reparses
        // it, and the bytes are encoded as UTF-8. A declared charset is used for the encoding
        // instead.
        if (mediaType != null) {
            val resolved = mediaType.charset(null)
            if (resolved == null) {
                val withCharset = "$mediaType; charset=utf-8"
                mediaType = null
                try {
                    mediaType = withCharset.toMediaType()
                } catch (e: IllegalArgumentException) {
                    // an unparsable type leaves the body without one
                }
            } else {
                charset = resolved
            }
        }
        val bytes = json.toByteArray(charset)
        val length = bytes.size
        // The range checked is the whole array: offset 0 and a count of bytes.size.
        RangeChecks.checkOffsetAndCount(bytes.size.toLong(), 0L, length.toLong())
        builder.method("POST", bytes.toRequestBody(mediaType, 0, length))
        val request = builder.build()

        val call = client.httpEngine.newCall(request)
        // getAndSet makes this call the active one before the previous call is cancelled, so
        // starting a second run while the first is still streaming cancels the first.
        val old = slot.getAndSet(call)
        old?.cancel()

        try {
            call.execute().use { response ->
                val code = response.code
                if (code !in 200..299) {
                    val errorBody = response.body
                    // The whole error body is read as text, or null is passed when the response
                    // has no body.
                    throw ChatApiClient.httpError(client, code, errorBody?.string())
                }
                val source: BufferedSource = response.body?.source()
                    ?: throw IOException("Сервер не открыл поток ответа.")
                // A null from readUtf8Line ends the loop, and lines for which sseData returns null
                // are skipped without reaching onChunk.
                while (!source.exhausted()) {
                    val line = source.readUtf8Line() ?: break
                    val data = RuntimeSupport.sseData(line) ?: continue
                    onChunk(data)
                }
            }
        } finally {
            // release the slot only if it still holds this call
            while (!slot.compareAndSet(call, null) && slot.get() === call) {
            }
        }
    }
}
