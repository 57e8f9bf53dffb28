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
 * Keeps a Socket Mode link to Slack for the Slack connections while this installation listens to
 * Slack ([SlackListeningSwitch]), so what people write there reaches the server without an address
 * Slack could call. Connections holding one token are one Slack app, which Slack hands each event
 * once, so they share one link. A link is opened with `apps.connections.open`, each envelope is
 * acknowledged, and each person's message is published as a [SlackMessageHeard] for every
 * connection of the link. Links that close or fail are opened again on the next look, every
 * [EVERY_SECONDS].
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

    /** The open links, by the token they were opened with. */
    private val links = ConcurrentHashMap<String, WebSocket>()

    /** The connections each token's link hears for. */
    private val hearers = ConcurrentHashMap<String, List<Long>>()
    /**
     * By connection id; each look drops the ids no longer among the Slack connections.
     */
    private val states = ConcurrentHashMap<Long, SlackSocketState>()
    /**
     * Set in start and cleared in stop.
     */
    private var clock: ScheduledExecutorService? = null

    /**
     * Volatile because the lifecycle may read it from a thread other than the one that set it.
     */
    @Volatile
    private var running = false

    /** How the Socket Mode link of the Slack connection [connectionId] stands. */
    fun state(connectionId: Long): SlackSocketState = states[connectionId] ?: SlackSocketState(SlackSocketStatus.OFF)

    override fun start() {
        // One daemon thread, so looks never overlap and this thread does not keep the JVM alive.
        val scheduled = Executors.newSingleThreadScheduledExecutor { Thread(it, "slack-sockets").apply { isDaemon = true } }
        // runCatching keeps the schedule going, as a thrown exception would end the repeats. The
        // first look comes after 2 s, then each one 5 s after the last ends.
        scheduled.scheduleWithFixedDelay({ runCatching(::look).onFailure { log.warn("Slack links were not looked after: {}", it.message) } },
            FIRST_SECONDS, EVERY_SECONDS, TimeUnit.SECONDS)
        clock = scheduled
        running = true
    }

    override fun stop() {
        running = false
        // shutdownNow interrupts a look that is under way.
        clock?.shutdownNow()
        clock = null
        // The keys are copied because close removes from links while this loops.
        links.keys.toList().forEach(::close)
    }

    override fun isRunning() = running

    /** Opens the links missing and closes those no connection holds any more, or all of them when listening is off. */
    private fun look() {
        // With listening off no token is held, so every link closes and every state is dropped.
        val slack = if (listening.on()) connections.findAll().filter { it.type == ConnectionType.SLACK } else emptyList()
        val held = slack.map { requireNotNull(it.id) to directory.tokenOf(it) }
        // A connection with no token is marked failed and gets no link.
        held.filter { it.second == null }.forEach { (id) -> failed(listOf(id), "the connection holds no token") }
        // Connections 3 and 7 with one token give the entry token -> [3, 7], and so one link.
        val byToken = held.mapNotNull { (id, token) -> token?.let { it to id } }.groupBy({ it.first }, { it.second })
        // Hearers are set before anything opens, so a link already up publishes for a newly added
        // connection at once.
        hearers.putAll(byToken)
        (links.keys - byToken.keys).forEach(::close)
        hearers.keys.retainAll(byToken.keys)
        // A connection with no token keeps its state, so its failure still shows.
        states.keys.retainAll(held.map { it.first }.toSet())
        // Links open one after another on the clock thread, and each can hold the look up to WAIT
        // on the request and again on the socket.
        byToken.keys.filter { !links.containsKey(it) }.forEach(::open)
    }

    private fun open(token: String) {
        val ids = hearers[token].orEmpty()
        // Marked before the request, so a slow open shows as CONNECTING.
        ids.forEach { states[it] = state(it).copy(status = SlackSocketStatus.CONNECTING) }
        try {
            val request = HttpRequest.newBuilder(URI("${api.trimEnd('/')}/apps.connections.open"))
                .timeout(WAIT)
                .header("Authorization", "Bearer $token")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.noBody())
                .build()
            val answer = json.readTree(router.client().send(router.authorized(request), HttpResponse.BodyHandlers.ofString()).body())
            // An ok-false answer marks the failure without opening a socket.
            if (!answer.path("ok").asBoolean(false)) return failed(ids, "Slack would not open a link: ${answer.path("error").asString("no reason given")}")
            val socket = router.client().newWebSocketBuilder().connectTimeout(WAIT)
                .buildAsync(URI(answer.path("url").asString()), Listener(token)).get(WAIT.toSeconds(), TimeUnit.SECONDS)
            // Recorded once the socket is built. States stay CONNECTING until Slack's hello.
            links[token] = socket
        } catch (failure: Exception) {
            failed(ids, failure.message ?: failure.javaClass.simpleName)
        }
    }

    private fun close(token: String) {
        // Removed first, so the onClose that follows finds nothing to remove and cannot put
        // CONNECTING over OFF.
        links.remove(token)?.let { runCatching { it.sendClose(WebSocket.NORMAL_CLOSURE, "") } }
        hearers[token].orEmpty().forEach { states[it] = state(it).copy(status = SlackSocketStatus.OFF, connectedSince = null) }
    }

    private fun failed(ids: List<Long>, why: String) {
        ids.forEach { id ->
            if (state(id).lastFailure != why) log.info("Slack link of connection {} failed: {}", id, why)
            states[id] = state(id).copy(status = SlackSocketStatus.FAILED, connectedSince = null, lastFailure = why, lastFailureAt = Instant.now())
        }
    }

    /** Reads one link's envelopes: hello, disconnect and events, which it acknowledges. */
    private inner class Listener(private val token: String) : WebSocket.Listener {
        /**
         * Slack may send one envelope in several frames. The parts are gathered until the last
         * one.
         */
        private val text = StringBuilder()

        override fun onText(socket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            text.append(data)
            if (last) {
                // An envelope that is no JSON is dropped unacknowledged.
                val envelope = runCatching { json.readTree(text.toString()) }.getOrNull()
                text.setLength(0)
                envelope?.let { heard(socket, it) }
            }
            // Without this request the socket delivers no further messages.
            socket.request(1)
            return null
        }

        override fun onClose(socket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
            // Only when this socket is still the recorded one. It is now gone from links, so the
            // next look opens it again.
            if (links.remove(token, socket)) {
                hearers[token].orEmpty().forEach { states[it] = state(it).copy(status = SlackSocketStatus.CONNECTING, connectedSince = null) }
            }
            return null
        }

        override fun onError(socket: WebSocket, error: Throwable) {
            // As in onClose, a stale socket changes nothing. A recorded one is marked failed and
            // reopened on the next look.
            if (links.remove(token, socket)) failed(hearers[token].orEmpty(), error.message ?: error.javaClass.simpleName)
        }

        private fun heard(socket: WebSocket, envelope: JsonNode) {
            val ids = hearers[token].orEmpty()
            when (envelope.path("type").asString("")) {
                "hello" -> {
                    // How many links Slack holds for the app. Above 1 means another link shares
                    // its events; absent counts as 1.
                    val count = envelope.path("num_connections").takeIf { it.isNumber }?.asInt()
                    ids.forEach {
                        states[it] = state(it).copy(status = SlackSocketStatus.CONNECTED, connectedSince = Instant.now(),
                            appConnections = count, sharedWithOthers = (count ?: 1) > 1)
                    }
                    log.info("Slack link of connections {} is up", ids)
                }
                "disconnect" -> socket.sendClose(WebSocket.NORMAL_CLOSURE, "")
            }
            val envelopeId = envelope.path("envelope_id").asString("")
            // Every envelope with an id is acknowledged before it is read further, including those
            // that publish nothing.
            if (envelopeId.isNotEmpty()) socket.sendText(json.writeValueAsString(mapOf("envelope_id" to envelopeId)), true)
            if (envelope.path("type").asString("") != "events_api") return
            ids.forEach { states[it] = state(it).copy(lastEventAt = Instant.now()) }
            val event = envelope.path("payload").path("event")
            val kind = event.path("type").asString("")
            // Edits, joins and the bots' own messages (this one's included) start nothing.
            if (kind !in setOf("message", "app_mention") || event.has("subtype") || event.has("bot_id")) return
            val ts = event.path("ts").asString("")
            val thread = event.path("thread_ts").asString("").ifEmpty { null }
            val action = when {
                kind == "app_mention" -> "MENTION"
                // A reply is in a thread but is not its root. The root has thread_ts equal to ts
                // and counts as a MESSAGE.
                thread != null && thread != ts -> "REPLY"
                else -> "MESSAGE"
            }
            // One event per connection sharing the token, each carrying its own connection id.
            ids.forEach { id ->
                val payload = mapOf(
                    "user" to event.path("user").asString(""), "connection" to id, "action" to action, "text" to event.path("text").asString(""),
                    "channel" to event.path("channel").asString(""), "ts" to ts, "thread" to thread,
                )
                events.publishEvent(SlackMessageHeard(id, json.writeValueAsString(payload)))
            }
        }
    }

    private companion object {
        val WAIT: Duration = Duration.ofSeconds(10)
        /**
         * Seconds before the first look.
         */
        const val FIRST_SECONDS = 2L
        /**
         * Seconds between the end of one look and the start of the next.
         */
        const val EVERY_SECONDS = 5L
    }
}
