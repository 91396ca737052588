/*
 * Streams chat completions over HTTP and turns each server-sent event into text for the UI.
 * sendMessage runs a ChatStreamRequest on the IO dispatcher. Each data payload is parsed as JSON,
 * and its delta content goes to a ChatReplyHandler, which builds a MessageAppender for the
 * conversation's reply message. activeCall is the slot cancel() reads, so a call stored there can
 * be ended from another thread. The companion builds requests with basic authentication and builds
 * HTTP error exceptions.
 */
package unnamed

import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Credentials
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import xyz.syvofen.qagent.mobile.data.ChatMessage
import xyz.syvofen.qagent.mobile.data.Conversation
import xyz.syvofen.qagent.mobile.data.QAgentSettings

/** The payload of an SSE `data:` line, null for any other line. */
fun RuntimeSupport.sseData(line: String): String? = if (line.startsWith("data:")) line.substring(5).trim() else null

object RangeChecks {
    fun checkOffsetAndCount(size: Long, offset: Long, count: Long) {
        // The OR of two longs is negative when either sign bit is set, so one comparison rejects a
        // negative offset or count. Checking size - offset < count avoids computing offset +
        // count, which could overflow. Example: size 10, offset 4, count 7 fails because 6 < 7.
        if (offset or count < 0 || offset > size || size - offset < count) {
            throw ArrayIndexOutOfBoundsException("size=$size offset=$offset byteCount=$count")
        }
    }
}

object EndpointSupport {
    fun normalize(endpoint: String): String = endpoint.trimEnd('/')
}

class ChatApiClient {
    /**
     * Read by cancel(); null means no call is stored and cancel() does nothing.
     */
    @JvmField val activeCall = AtomicReference<Call?>()
    @JvmField val httpEngine = OkHttpClient()

    /** Streams the reply to history, handing each piece of text to handler. */
    fun sendMessage(settings: QAgentSettings, password: String, history: List<*>, handler: ChatReplyHandler, continuation: ContinuationHandle): Any? =
        callSuspend(continuation) {
            withContext(Dispatchers.IO) {
                try {
                    // The lambda receives each SSE payload. history keeps only its ChatMessage
                    // items, so elements of any other type are dropped.
                    ChatStreamRequest(password, this@ChatApiClient, settings, history.filterIsInstance<ChatMessage>()) { data ->
                        if (data != "[DONE]") {
                            // Reads choices[0].delta.content: for
                            // {"choices":[{"delta":{"content":"Hi"}}]} this yields Hi. A missing
                            // choices array, an empty array or a missing delta gives null.
                            val delta = JsonParser.parseString(data).asJsonObject.getAsJsonArray("choices")
                                ?.firstOrNull()?.asJsonObject?.getAsJsonObject("delta")?.get("content")
                            // A JSON null content counts as empty, and empty pieces are not passed
                            // on, so chunks without content add nothing to the reply.
                            val text = if (delta == null || delta.isJsonNull) "" else delta.asString
                            if (text.isNotEmpty()) handler.invokeSuspending(text)
                        }
                    }.run()
                } catch (e: Exception) {
                    // A call ended by stop() fails here; the job's cancellation is the outcome then.
                    currentCoroutineContext().ensureActive()
                    throw e
                }
            }
            Unit
        }

    /**
     * Does nothing when no call is stored. A cancelled call makes the stream's read fail, and
     * sendMessage then surfaces the job's cancellation.
     */
    fun cancel() {
        activeCall.get()?.cancel()
    }

    companion object {
        @JvmField val JSON_TYPE: MediaType? = "application/json".toMediaType()

        /**
         * Basic credentials are encoded in UTF-8, so non-ASCII user names or passwords keep their
         * bytes.
         */
        fun newRequest(client: ChatApiClient, url: String, settings: QAgentSettings, password: String): Request.Builder =
            Request.Builder().url(url).header("Authorization", Credentials.basic(settings.username, password, Charsets.UTF_8))

        /**
         * The message reads "HTTP <code>: <text>", for example HTTP 401 followed by the server's
         * text. A null text leaves nothing after the colon.
         */
        fun httpError(client: ChatApiClient, code: Int, text: String?): Exception = IOException("HTTP $code: ${text.orEmpty()}")
    }
}

/** Suspend lambda (value = a piece of the reply) appending to message in conversation. */
class ChatReplyHandler(
    @JvmField val controller: MainViewModel,
    @JvmField val conversation: Conversation,
    @JvmField val message: ChatMessage,
    completion: ContinuationHandle?,
    @JvmField val variant: Int,
) : SuspendBlock(completion) {
    /**
     * Builds a new handler with the same controller, conversation, message and variant, bound to
     * another completion.
     */
    override fun copy(completion: ContinuationHandle) = ChatReplyHandler(controller, conversation, message, completion, variant)
    /**
     * receiver is cast to String and handed to MessageAppender together with the target message
     * and conversation.
     */
    override suspend fun body() = MessageAppender(controller, conversation, message, receiver as String)
}
