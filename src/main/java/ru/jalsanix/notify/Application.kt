/*
 * Runs a Ktor notification relay. A publisher POSTs a JSON notification with the publish key. The
 * server checks it, adds a random id, and drops it into the mailbox of that recipient's single
 * open WebSocket. Both routes share the clients map, keyed by recipient name. A notification is
 * queued only if the recipient is connected at that moment; otherwise it is answered with 409 and
 * not stored.
 */
package ru.jalsanix.notify

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.buildJsonObject

/**
 * PORT must be numeric if set, or toInt throws before the server starts.
 */
fun main() {
    embeddedServer(
        factory = Netty,
        port = System.getenv("PORT")?.toInt() ?: 8080,
        host = "0.0.0.0",
        module = Application::module
    ).start(wait = true)
}

fun Application.module() {
    val publishKey = requireNotNull(System.getenv("NOTIFY_PUBLISH_KEY")) { "Set NOTIFY_PUBLISH_KEY" }
    // Parses comma-separated name=key pairs, so "a=k1,b=k2" gives {a=k1, b=k2}. An entry without
    // '=' or with a blank side fails the require, and a repeated name keeps its last key.
    val recipients = requireNotNull(System.getenv("NOTIFY_RECIPIENTS")) { "Set NOTIFY_RECIPIENTS" }
        .split(',')
        .associate { entry ->
            val parts = entry.split('=', limit = 2)
            require(parts.size == 2 && parts.all(String::isNotBlank))
            parts[0] to parts[1]
        }
    require(publishKey.length >= 24 && recipients.values.all { it.length >= 24 }) {
        "Keys must contain at least 24 characters"
    }
    // Holds one bounded mailbox per connected recipient. The stream route adds and removes
    // entries, and the publish route only reads them.
    val clients = ConcurrentHashMap<String, Channel<String>>()

    install(WebSockets) { pingPeriodMillis = 20_000; timeoutMillis = 30_000; maxFrameSize = 16 * 1024 }
    routing {
        get("/health") { call.respondText("ok") }

        post("/api/v1/notifications") {
            if (!authorized(call.request.headers["Authorization"], publishKey)) {
                call.respond(HttpStatusCode.Unauthorized); return@post
            }
            // Reads the body in 1 KiB chunks and stops with 413 once more than 16 KiB has been
            // collected.
            val channel = call.receive<ByteReadChannel>()
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            while (true) {
                val read = channel.readAvailable(buffer, 0, buffer.size)
                if (read == -1) break
                output.write(buffer, 0, read)
                if (output.size() > 16 * 1024) { call.respond(HttpStatusCode.PayloadTooLarge); return@post }
            }
            // Malformed JSON or a non-object body becomes null, so every field below is null and
            // the request gets 400.
            val body = runCatching { Json.parseToJsonElement(output.toString("UTF-8")).jsonObject }.getOrNull()
            val recipient = (body?.get("recipient") as? JsonPrimitive)?.contentOrNull
            val title = (body?.get("title") as? JsonPrimitive)?.contentOrNull
            val text = (body?.get("body") as? JsonPrimitive)?.contentOrNull
            val style = (body?.get("style") as? JsonPrimitive)?.contentOrNull ?: "basic"
            // A null recipient is never a configured name, so missing recipients also fail here.
            if (recipient !in recipients || title.isNullOrBlank() || title.length > 200 ||
                text == null || text.length > 4000 || style !in setOf("basic", "long", "progress")
            ) { call.respond(HttpStatusCode.BadRequest, "Invalid recipient/title/body/style"); return@post }

            val event = buildJsonObject {
                put("id", UUID.randomUUID().toString()); put("title", title); put("body", text); put("style", style)
            }.toString()
            // trySend fails without waiting when nobody is connected or the 32-slot mailbox is
            // full, and the response then reports queued false.
            val accepted = clients[recipient]?.trySend(event)?.isSuccess == true
            call.respondText(
                """{"queued":$accepted}""", ContentType.Application.Json,
                status = if (accepted) HttpStatusCode.Accepted else HttpStatusCode.Conflict
            )
        }

        webSocket("/api/v1/stream/{recipient}") {
            val recipient = call.parameters["recipient"]!!
            val key = recipients[recipient]
            if (key == null || !authorized(call.request.headers["Authorization"], key)) {
                close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Unauthorized")); return@webSocket
            }
            val mailbox = Channel<String>(32)
            // putIfAbsent allows one stream per recipient, so a second connection is closed until
            // the first ends.
            if (clients.putIfAbsent(recipient, mailbox) != null) {
                close(CloseReason(CloseReason.Codes.TRY_AGAIN_LATER, "Already connected")); return@webSocket
            }
            // Drains the mailbox into text frames while the loop below keeps the session open by
            // reading and discarding client frames.
            val writer = launch { for (message in mailbox) send(Frame.Text(message)) }
            try { for (ignored in incoming) {} }
            finally { clients.remove(recipient, mailbox); mailbox.close(); writer.cancel() }
        }
    }
}

/**
 * Compares the whole header against "Bearer <key>" with MessageDigest.isEqual. A missing header
 * becomes empty and cannot equal the 31-plus-byte expected value.
 */
private fun authorized(actual: String?, expected: String): Boolean = MessageDigest.isEqual(
    actual.orEmpty().toByteArray(Charsets.UTF_8),
    "Bearer $expected".toByteArray(Charsets.UTF_8)
)
