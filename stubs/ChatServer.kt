// Stands in for the QAgent chat-completions server: checks Basic auth and streams an SSE reply
// computed from the last user message (JDK's com.sun.net.httpserver on 127.0.0.1).
package unnamed

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

class ChatServer(user: String, password: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val received = CopyOnWriteArrayList<String>()
    val url: String = "http://127.0.0.1:${server.address.port}"
    val requests: List<String> get() = received

    init {
        val auth = "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray())
        server.createContext("/v1/chat/completions") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            received += body
            val out = exchange.responseBody
            if (exchange.requestHeaders.getFirst("Authorization") != auth) {
                val text = "Unauthorized: wrong user or password".toByteArray()
                exchange.sendResponseHeaders(401, text.size.toLong())
                out.write(text)
            } else {
                val last = JsonParser.parseString(body).asJsonObject.getAsJsonArray("messages")
                    .map { it.asJsonObject }.last { it["role"].asString == "user" }["content"].asString
                exchange.responseHeaders.add("Content-Type", "text/event-stream")
                exchange.sendResponseHeaders(200, 0)
                val words = "Echo: $last".split(" ")
                words.forEachIndexed { i, word ->
                    val piece = if (i < words.size - 1) "$word " else word
                    val chunk = mapOf("choices" to listOf(mapOf("delta" to mapOf("content" to piece))))
                    out.write("data: ${Gson().toJson(chunk)}\n\n".toByteArray())
                    out.flush()
                    Thread.sleep(50)
                }
                out.write("data: [DONE]\n\n".toByteArray())
            }
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
