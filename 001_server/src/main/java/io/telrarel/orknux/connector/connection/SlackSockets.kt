package io.telrarel.orknux.connector.connection

import io.telrarel.orknux.connector.proxy.ProxyRouter
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.SmartLifecycle
import org.springframework.stereotype.Component
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * Keeps a Socket Mode link to Slack for every Slack connection while this installation listens to
 * Slack ([SlackListeningSwitch]), so what people write there reaches the server without an address
 * Slack could call. A link is opened with `apps.connections.open` (the connection's token), each
 * envelope is acknowledged, and each person's message is published as a [SlackMessageHeard]. Links
 * that close or fail are opened again on the next look, every [EVERY_SECONDS].
 */
@Component
class SlackSockets(
    private val connections: WorkspaceConnectionRepository,
    private val directory: SlackDirectory,
    private val listening: SlackListeningSwitch,
    private val router: ProxyRouter,
    private val json: ObjectMapper,
    private val events: ApplicationEventPublisher,
    @Value("\${orknux.slack.api-url:https://slack.com/api}") private val api: String,
) : SmartLifecycle {
    private val log = LoggerFactory.getLogger(javaClass)
    private val links = ConcurrentHashMap<Long, WebSocket>()
    private val states = ConcurrentHashMap<Long, SlackSocketState>()
    private var clock: ScheduledExecutorService? = null

    @Volatile
    private var running = false

    /** How the Socket Mode link of the Slack connection [connectionId] stands. */
    fun state(connectionId: Long): SlackSocketState = states[connectionId] ?: SlackSocketState(SlackSocketStatus.OFF)

    override fun start() {
        val scheduled = Executors.newSingleThreadScheduledExecutor { Thread(it, "slack-sockets").apply { isDaemon = true } }
        scheduled.scheduleWithFixedDelay({ runCatching(::look).onFailure { log.warn("Slack links were not looked after: {}", it.message) } },
            FIRST_SECONDS, EVERY_SECONDS, TimeUnit.SECONDS)
        clock = scheduled
        running = true
    }

    override fun stop() {
        running = false
        clock?.shutdownNow()
        clock = null
        links.keys.toList().forEach(::close)
    }

    override fun isRunning() = running

    /** Opens the links missing and closes those of connections gone, or all of them when listening is off. */
    private fun look() {
        val slack = if (listening.on()) connections.findAll().filter { it.type == ConnectionType.SLACK } else emptyList()
        val wanted = slack.mapNotNull { it.id }.toSet()
        (links.keys - wanted).forEach(::close)
        (states.keys - wanted).forEach { states.remove(it) }
        slack.filter { !links.containsKey(it.id) }.forEach(::open)
    }

    private fun open(connection: WorkspaceConnection) {
        val id = requireNotNull(connection.id)
        val token = directory.tokenOf(connection) ?: return failed(id, "the connection holds no token")
        states[id] = state(id).copy(status = SlackSocketStatus.CONNECTING)
        try {
            val request = HttpRequest.newBuilder(URI("${api.trimEnd('/')}/apps.connections.open"))
                .timeout(WAIT)
                .header("Authorization", "Bearer $token")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.noBody())
                .build()
            val answer = json.readTree(router.client().send(router.authorized(request), HttpResponse.BodyHandlers.ofString()).body())
            if (!answer.path("ok").asBoolean(false)) return failed(id, "Slack would not open a link: ${answer.path("error").asString("no reason given")}")
            val socket = router.client().newWebSocketBuilder().connectTimeout(WAIT)
                .buildAsync(URI(answer.path("url").asString()), Listener(id)).get(WAIT.toSeconds(), TimeUnit.SECONDS)
            links[id] = socket
        } catch (failure: Exception) {
            failed(id, failure.message ?: failure.javaClass.simpleName)
        }
    }

    private fun close(id: Long) {
        links.remove(id)?.let { runCatching { it.sendClose(WebSocket.NORMAL_CLOSURE, "") } }
        states[id] = state(id).copy(status = SlackSocketStatus.OFF, connectedSince = null)
    }

    private fun failed(id: Long, why: String) {
        links.remove(id)
        if (state(id).lastFailure != why) log.info("Slack link of connection {} failed: {}", id, why)
        states[id] = state(id).copy(status = SlackSocketStatus.FAILED, connectedSince = null, lastFailure = why, lastFailureAt = Instant.now())
    }

    /** Reads one link's envelopes: hello, disconnect and events, which it acknowledges. */
    private inner class Listener(private val id: Long) : WebSocket.Listener {
        private val text = StringBuilder()

        override fun onText(socket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            text.append(data)
            if (last) {
                val envelope = runCatching { json.readTree(text.toString()) }.getOrNull()
                text.setLength(0)
                envelope?.let { heard(socket, it) }
            }
            socket.request(1)
            return null
        }

        override fun onClose(socket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
            if (links.remove(id, socket)) states[id] = state(id).copy(status = SlackSocketStatus.CONNECTING, connectedSince = null)
            return null
        }

        override fun onError(socket: WebSocket, error: Throwable) {
            if (links[id] === socket) failed(id, error.message ?: error.javaClass.simpleName)
        }

        private fun heard(socket: WebSocket, envelope: JsonNode) {
            when (envelope.path("type").asString("")) {
                "hello" -> {
                    val count = envelope.path("num_connections").takeIf { it.isNumber }?.asInt()
                    states[id] = state(id).copy(status = SlackSocketStatus.CONNECTED, connectedSince = Instant.now(),
                        appConnections = count, sharedWithOthers = (count ?: 1) > 1)
                    log.info("Slack link of connection {} is up", id)
                }
                "disconnect" -> socket.sendClose(WebSocket.NORMAL_CLOSURE, "")
            }
            val envelopeId = envelope.path("envelope_id").asString("")
            if (envelopeId.isNotEmpty()) socket.sendText(json.writeValueAsString(mapOf("envelope_id" to envelopeId)), true)
            if (envelope.path("type").asString("") != "events_api") return
            states[id] = state(id).copy(lastEventAt = Instant.now())
            val event = envelope.path("payload").path("event")
            val kind = event.path("type").asString("")
            // Edits, joins and the bots' own messages (this one's included) start nothing.
            if (kind !in setOf("message", "app_mention") || event.has("subtype") || event.has("bot_id")) return
            val ts = event.path("ts").asString("")
            val thread = event.path("thread_ts").asString("").ifEmpty { null }
            val action = when {
                kind == "app_mention" -> "MENTION"
                thread != null && thread != ts -> "REPLY"
                else -> "MESSAGE"
            }
            val payload = mapOf(
                "user" to event.path("user").asString(""), "connection" to id, "action" to action, "text" to event.path("text").asString(""),
                "channel" to event.path("channel").asString(""), "ts" to ts, "thread" to thread,
            )
            events.publishEvent(SlackMessageHeard(id, json.writeValueAsString(payload)))
        }
    }

    private companion object {
        val WAIT: Duration = Duration.ofSeconds(10)
        const val FIRST_SECONDS = 2L
        const val EVERY_SECONDS = 5L
    }
}
