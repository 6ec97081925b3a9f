/*
 * Tests the notification relay end to end through its HTTP and WebSocket routes. relay starts the
 * application module in an in-process test server and hands the block a client with WebSockets
 * installed, and publish posts JSON to the notifications route with an optional bearer key. The
 * stream tests open a per-recipient WebSocket and poll with publishUntil, because a stream's
 * mailbox becomes visible to publishing only some time after the handshake or close. startMain
 * runs the real main in a child JVM to check port binding and refusal of bad environment settings.
 */
package ru.jalsanix.notify

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.io.File
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// The keys match the environment that pom.xml gives the test JVM.
private const val PUBLISH_KEY = "publish-key-0123456789abcdef"
/**
 * A recipient's stream key, also used to show that publishing refuses any key but the publish key.
 */
private const val ANN_KEY = "ann-key-0123456789abcdefgh"
/**
 * The smallest valid note for ann; it has no style, and the stream test shows it arrives as style
 * basic.
 */
private const val NOTE = """{"recipient":"ann","title":"t","body":"b"}"""

class ApplicationTest {
    private fun relay(block: suspend ApplicationTestBuilder.(HttpClient) -> Unit) = testApplication {
        application { module() }
        block(createClient { install(WebSockets) })
    }

    /**
     * A null key sends no Authorization header at all, which is the missing-key case.
     */
    private suspend fun HttpClient.publish(json: String, key: String? = PUBLISH_KEY): HttpResponse =
        post("/api/v1/notifications") { key?.let { bearerAuth(it) }; setBody(json) }

    // A stream registers and unregisters its mailbox apart from the client's handshake and close.
    private suspend fun HttpClient.publishUntil(status: HttpStatusCode, json: String): HttpResponse {
        // Up to 100 tries 20 ms apart, about two seconds, returning the first response with the
        // wanted status.
        repeat(100) { publish(json).let { if (it.status == status) return it }; delay(20) }
        error("publishing never answered $status")
    }

    // Runs main in a child JVM with the test's environment, changed by env; a null value unsets.
    private fun startMain(env: Pair<String, String?>): Process =
        ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "-cp",
            System.getProperty("java.class.path"), "ru.jalsanix.notify.ApplicationKt")
            .redirectErrorStream(true).apply {
                // Only the named variable changes; the child inherits every other variable from
                // the test JVM.
                env.second?.let { environment()[env.first] = it } ?: environment().remove(env.first)
            }.start()

    @Test
    fun `main serves on PORT and refuses bad settings`() {
        // Port 0 lets the OS pick a free port, which is released at once so the child can bind it.
        val port = ServerSocket(0).use { it.localPort }
        val server = startMain("PORT" to "$port")
        try {
            // Up to 100 tries 100 ms apart; refused connections become null until the server
            // listens, and if it never does the result is null and the next assert fails.
            val health = (1..100).firstNotNullOfOrNull {
                runCatching { URL("http://localhost:$port/health").readText() }.getOrElse { Thread.sleep(100); null }
            }
            assertEquals("ok", health)
        } finally { server.destroy() }

        // Each case breaks one setting: no publish key, a 5-character recipient key, and a
        // recipient entry with no '=' that fails a require.
        for ((env, message) in listOf(
            ("NOTIFY_PUBLISH_KEY" to null) to "Set NOTIFY_PUBLISH_KEY",
            ("NOTIFY_RECIPIENTS" to "ann=short") to "at least 24 characters",
            ("NOTIFY_RECIPIENTS" to "ann") to "Failed requirement",
        )) {
            val process = startMain(env)
            // A timeout returns false here, so a process that keeps serving fails the test instead
            // of hanging it.
            assertTrue(process.waitFor(30, TimeUnit.SECONDS))
            assertNotEquals(0, process.exitValue())
            assertTrue(process.inputStream.bufferedReader().readText().contains(message), message)
        }
    }

    @Test
    fun `health answers ok`() = relay { client ->
        val response = client.get("/health")
        assertEquals(HttpStatusCode.OK, response.status)
        assertEquals("ok", response.bodyAsText())
    }

    @Test
    fun `publish refuses bad keys, bad fields and large bodies`() = relay { client ->
        assertEquals(HttpStatusCode.Unauthorized, client.publish(NOTE, key = null).status)
        // A recipient key is not accepted for publishing.
        assertEquals(HttpStatusCode.Unauthorized, client.publish(NOTE, key = ANN_KEY).status)
        // Unknown recipient, blank title, 201-character title, missing body, 4001-character body,
        // unknown style, and an array in place of an object all get the same reply.
        for (json in listOf(
            """{"recipient":"carl","title":"t","body":"b"}""",
            """{"recipient":"ann","title":" ","body":"b"}""",
            """{"recipient":"ann","title":"${"t".repeat(201)}","body":"b"}""",
            """{"recipient":"ann","title":"t"}""",
            """{"recipient":"ann","title":"t","body":"${"b".repeat(4001)}"}""",
            """{"recipient":"ann","title":"t","body":"b","style":"fancy"}""",
            """["ann"]""",
        )) {
            val response = client.publish(json)
            assertEquals(HttpStatusCode.BadRequest, response.status, json)
            assertEquals("Invalid recipient/title/body/style", response.bodyAsText())
        }
        // 16 KiB gets 413, not the 400 its long body would earn, so size is checked before fields.
        val large = client.publish("""{"recipient":"ann","title":"t","body":"${"b".repeat(16 * 1024)}"}""")
        assertEquals(HttpStatusCode.PayloadTooLarge, large.status)
        // A valid note with no open stream for ann is refused with 409 and not queued.
        val offline = client.publish(NOTE)
        assertEquals(HttpStatusCode.Conflict, offline.status)
        assertEquals("""{"queued":false}""", offline.bodyAsText())
    }

    @Test
    fun `stream receives accepted notifications in order until it ends`() = relay { client ->
        repeat(2) {
            client.webSocket("/api/v1/stream/ann", request = { bearerAuth(ANN_KEY) }) {
                assertEquals("""{"queued":true}""", client.publishUntil(HttpStatusCode.Accepted, NOTE).bodyAsText())
                client.publish("""{"recipient":"ann","title":"u","body":"v","style":"progress"}""")
                val uuid = Regex("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")
                // Frames arrive in publish order; the random UUID id is masked before comparing.
                for (rest in listOf(""""t","body":"b","style":"basic"}""", """"u","body":"v","style":"progress"}""")) {
                    val frame = (incoming.receive() as Frame.Text).readText()
                    assertEquals("""{"id":"<uuid>","title":$rest""", frame.replace(uuid, "<uuid>"))
                }
            }
            // Publishing goes back to 409 once the closed stream unregisters.
            client.publishUntil(HttpStatusCode.Conflict, NOTE)
        }
    }

    @Test
    fun `stream closes a wrong key and a second connection`() = relay { client ->
        client.webSocket("/api/v1/stream/ann", request = { bearerAuth(PUBLISH_KEY) }) {
            // The publish key is not a stream key, so the server closes with a policy violation.
            assertEquals(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Unauthorized"), closeReason.await())
        }
        client.webSocket("/api/v1/stream/ann", request = { bearerAuth(ANN_KEY) }) {
            // Waiting for 202 makes sure the first stream is registered, so the next refusal is
            // due to the duplicate.
            client.publishUntil(HttpStatusCode.Accepted, NOTE)
            client.webSocket("/api/v1/stream/ann", request = { bearerAuth(ANN_KEY) }) {
                assertEquals(CloseReason(CloseReason.Codes.TRY_AGAIN_LATER, "Already connected"), closeReason.await())
            }
        }
    }
}
