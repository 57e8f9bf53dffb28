package io.telrarel.orknux.server.mcp

import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.server.user.AppUserTokenRepository
import io.telrarel.orknux.server.user.ByToken
import jakarta.annotation.PreDestroy
import jakarta.servlet.http.HttpServletRequest
import org.slf4j.LoggerFactory
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Transactional
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import java.net.InetAddress
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

/**
 * Attributes every MCP call to a remembered client session.
 *
 * A client that offers its own session identifier keeps its own session. One that does not is matched on its user, token, IP and user agent within a recent window, so two clients that look the same can appear as one.
 *
 * Recording a call never fails the call it watches: a problem there is logged and swallowed. Hostname work happens in the background.
 */
@Component
class McpSessions(
    private val sessions: McpClientSessionRepository,
    private val calls: McpCallRepository,
    private val tokens: AppUserTokenRepository,
    private val mapper: ObjectMapper,
    private val tuning: Tuning
) {

    private val log = LoggerFactory.getLogger(McpSessions::class.java)

    /**
     * A daemon thread, so pending lookups never keep the JVM from exiting.
     */
    private val lookups: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "mcp-host-lookup").apply { isDaemon = true }
    }

    // When the last sweep ran, so the hourly sweep is checked on calls that are already happening.
    private val lastSweep = AtomicReference(OffsetDateTime.MIN)

    /** A call has arrived, so this is a reasonable moment to let go of anything that has reached the day it was allowed to keep. It runs at most once an hour and never fails. */
    private fun sweepNow() {
        val now = OffsetDateTime.now()
        val last = lastSweep.get()
        // A sweep less than an hour old means there is nothing to do yet.
        if (last.isAfter(now.minusHours(1))) return
        // The compare-and-set lets only one of several simultaneous calls win the hourly slot. The
        // rest return without sweeping. Because lastSweep starts at MIN, the first call after
        // startup always sweeps.
        if (!lastSweep.compareAndSet(last, now)) return
        try {
            sweep()
        } catch (ex: Throwable) {
            log.warn("Could not let go of old MCP history: {}", ex.message)
        }
    }

    @PreDestroy
    fun stop() {
        // shutdownNow drops queued lookups, so those sessions simply keep no host name.
        lookups.shutdownNow()
    }

    /** A client has just started a session, so record who it says it is. */
    fun open(workspaceId: Long, request: HttpServletRequest, params: JsonNode?): McpSessionRef {
        // open always draws a fresh key and never joins an existing session.
        sweepNow()
        val clientInfo = params?.path("clientInfo")
        return create(
            workspaceId = workspaceId,
            request = request,
            sessionKey = UUID.randomUUID().toString(),
            clientName = clientInfo?.path("name")?.stringValue(null)?.take(255),
            clientVersion = clientInfo?.path("version")?.stringValue(null)?.take(100)
        ).let { McpSessionRef(requireNotNull(it.id), it.sessionKey) }
    }

    /** A call came in, so find the remembered session it belongs to, or remember a new one. */
    fun seen(workspaceId: Long, request: HttpServletRequest): McpSessionRef {
        val now = OffsetDateTime.now()
        val who = signedIn()
        // A header longer than 64 characters or blank is ignored as if absent, and the call falls
        // back to matching on user, token, IP and user agent.
        val offered = request.getHeader(HEADER)?.trim()?.takeIf { it.isNotEmpty() && it.length <= 64 }

        // A client that keeps its own session id is recognised precisely. One that does not is matched on what it came with, inside the connectedMinutes window.
        val known = offered?.let { sessions.findBySessionKey(it) }
            ?.takeIf { it.workspaceId == workspaceId && it.username == who }
            ?: sessions.findFirstByWorkspaceIdAndUsernameAndTokenIdAndIpAddressAndUserAgentAndEndedAtIsNullAndLastSeenAtAfterOrderByLastSeenAtDesc(
                workspaceId, who, tokenId(), clientAddress(request), userAgent(request),
                now.minusMinutes(connectedMinutes())
            )

        if (known != null) {
            // This moves lastSeenAt forward, which keeps the session inside the connected window
            // for later matching.
            sessions.seen(requireNotNull(known.id), now)
            return McpSessionRef(requireNotNull(known.id), known.sessionKey)
        }

        // The offered id is worth keeping even unknown, so a genuinely new session that did not pass initialize is still kept together.
        var key = offered
        // An offered key that is already stored belongs to another workspace or user, since a
        // match on both would have been found above. Reusing it would merge two clients, so a
        // fresh key is drawn instead.
        if (key != null && sessions.findBySessionKey(key) != null) key = null
        key = key ?: UUID.randomUUID().toString()
        return create(workspaceId, request, key, clientName = null, clientVersion = null)
            .let { McpSessionRef(requireNotNull(it.id), it.sessionKey) }
    }

    /** Record what was done. Never throws. */
    fun record(session: McpSessionRef, workspaceId: Long, method: String, tool: String?, arguments: JsonNode?, failed: Boolean, error: String?, durationMs: Long) {
        try {
            val when_ = OffsetDateTime.now()
            calls.save(McpCall(
                sessionId = session.id, workspaceId = workspaceId,
                method = method.take(100), tool = tool?.take(255),
                arguments = arguments?.let { preview(it) },
                failed = failed, error = error?.take(500),
                durationMs = durationMs, at = when_
            ))
            // The session's activity is updated only after the call row is saved. If the save
            // fails, neither happens.
            sessions.called(session.id, when_)
        } catch (ex: Throwable) {
            log.warn("Could not record an MCP call: {}", ex.message)
        }
    }

    /** The client asked to end its session, so mark it ended rather than leave it showing as idle. */
    @Transactional
    fun end(workspaceId: Long, request: HttpServletRequest): Boolean {
        // No header means there is no session to end, and false is returned.
        val ref = request.getHeader(HEADER)?.trim() ?: return false
        val session = sessions.findBySessionKey(ref)
            ?.takeIf { it.workspaceId == workspaceId && it.username == signedIn() }
            ?: return false
        session.endedAt = OffsetDateTime.now()
        sessions.save(session)
        return true
    }

    /**
     * How long a session is still shown as connected after its last call, read from the tuning settings.
     */
    fun connectedMinutes(): Long = tuning[Tunable.MCP_CONNECTED_MINUTES].toLong()

    /** Whether a session is still shown as connected, by the same `connectedMinutes` rule. */
    fun connected(session: McpClientSession, now: OffsetDateTime = OffsetDateTime.now()): Boolean =
        session.endedAt == null && session.lastSeenAt.isAfter(now.minusMinutes(connectedMinutes()))

    /**
     * Remove history older than the configured number of days.
     *
     * Returns how many calls were removed.
     */
    fun sweep(): Int {
        val before = OffsetDateTime.now().minusDays(tuning[Tunable.MCP_HISTORY_DAYS].toLong())
        // Calls are removed before their sessions. This covers calls older than the cutoff and
        // also recent calls whose session is about to go, so no call is left pointing at a removed
        // session.
        val gone = calls.forgetBefore(before) + calls.forgetOfSessionsSeenBefore(before)
        sessions.forgetSeenBefore(before)
        return gone
    }

    /**
     * The wire address is kept separately only when it differs from the forwarded one.
     */
    private fun create(workspaceId: Long, request: HttpServletRequest, sessionKey: String, clientName: String?, clientVersion: String?): McpClientSession {
        // The address is taken once so the stored IP and the later lookup use the same value.
        val address = clientAddress(request)
        val now = OffsetDateTime.now()
        val tokenId = tokenId()
        val session = sessions.save(McpClientSession(
            workspaceId = workspaceId, sessionKey = sessionKey,
            username = signedIn().take(255),
            tokenId = tokenId,
            tokenName = tokenId?.let { tokens.findById(it).orElse(null)?.name?.take(255) },
            clientName = clientName, clientVersion = clientVersion,
            userAgent = userAgent(request),
            ipAddress = address, peerAddress = request.remoteAddr?.take(64)?.takeIf { it != address },
            startedAt = now, lastSeenAt = now
        ))
        // A reverse lookup can be slow or fail, and must never hold up the call that started all this, so it happens on its own thread and the name simply appears a moment later.
        val id = requireNotNull(session.id)
        // The single worker runs lookups one at a time in order. A slow lookup delays later ones
        // but never the calling request.
        lookups.execute {
            val host = try {
                hostOf(address)
            } catch (ex: Throwable) {
                // A failed lookup leaves the host unset rather than propagating out of the worker
                // thread.
                null
            }
            host?.let { sessions.nameHost(id, it.take(255)) }
        }
        return session
    }

    /**
     * What a call carried, shortened to at most `PREVIEW` characters.
     */
    private fun preview(arguments: JsonNode): String = shrink(arguments).let { mapper.writeValueAsString(it) }.let {
        // Taking PREVIEW - 1 characters plus the one-character ellipsis keeps the result at
        // exactly PREVIEW. For example, 1500 characters become 999 plus "…".
        if (it.length > PREVIEW) it.take(PREVIEW - 1) + "…" else it
    }

    /**
     * Numbers and booleans keep their JSON type, and anything else is written as its text.
     */
    private fun shrink(node: JsonNode): Any? = when {
        node.isObject -> node.properties().associate { it.key to shrink(it.value) }
        node.isArray -> node.values().map { shrink(it) }
        node.isString -> node.stringValue().let {
            // A 500-character string becomes its first 120 characters followed by "… (500
            // characters)", so the original size stays visible.
            if (it.length > TEXT) it.take(TEXT) + "… (${it.length} characters)" else it
        }
        node.isNull -> null
        node.isBoolean -> node.booleanValue()
        node.isNumber -> node.numberValue()
        else -> node.toString()
    }

    companion object {
        /** The header that carries a client's session id. */
        const val HEADER = "Mcp-Session-Id"

        // Enough to see what was asked, not enough to keep whole documents.
        private const val PREVIEW = 1000
        private const val TEXT = 120

        /**
         * Without authentication the name is empty, so all unauthenticated callers share the same
         * username when matched.
         */
        private fun signedIn(): String = SecurityContextHolder.getContext().authentication?.name ?: ""

        private fun tokenId(): Long? =
            (SecurityContextHolder.getContext().authentication?.details as? ByToken)?.tokenId

        private fun userAgent(request: HttpServletRequest): String? =
            request.getHeader("User-Agent")?.take(500)

        /**
         * The address the client comes from.
         *
         * The first `X-Forwarded-For` entry is used when present and the wire address otherwise. The header is not verified.
         */
        fun clientAddress(request: HttpServletRequest): String {
            val forwarded = request.getHeader("X-Forwarded-For")?.split(',')?.firstOrNull()?.trim()
            // Only the first comma-separated entry is used. An empty or absent header falls back
            // to the wire address, and an empty string results when neither exists.
            return if (!forwarded.isNullOrEmpty()) forwarded.take(64) else (request.remoteAddr?.take(64) ?: "")
        }

        /** The name an address resolves back to, or null when there is none; never returns the address itself. */
        fun hostOf(address: String): String? {
            if (address.isBlank()) return null
            // ofLiteral only parses an IP literal and throws on a hostname or malformed text. The
            // background task catches that and records no host.
            val name = InetAddress.ofLiteral(address).canonicalHostName
            // canonicalHostName falls back to the address text when no name resolves, which is why
            // that value is treated as "no name".
            return name.takeIf { it.isNotBlank() && it != address }
        }
    }
}
