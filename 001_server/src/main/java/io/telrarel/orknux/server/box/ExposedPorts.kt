package io.telrarel.orknux.server.box

import io.telrarel.orknux.server.chat.ChatMode
import io.telrarel.orknux.server.chat.ChatModes
import io.telrarel.orknux.server.interaction.InteractionOption
import io.telrarel.orknux.server.interaction.Interactions
import io.telrarel.orknux.server.llm.SessionEventKind
import io.telrarel.orknux.server.llm.SessionInbox
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import org.springframework.beans.factory.ObjectProvider
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.time.OffsetDateTime
import java.util.concurrent.ConcurrentHashMap

/**
 * Ports of a box session that an agent asked to have exposed on the host. A request is put
 * to the person as an interaction (or enabled right away when the chat is in auto mode);
 * once allowed, the box forwards the port and the agent is told the URL it is reachable at.
 */
@Service
class ExposedPorts(
    private val mappings: BoxPortMappingRepository,
    private val sessions: BoxSessionRepository,
    private val boxes: Boxes,
    private val settings: BoxSettings,
    private val inbox: SessionInbox,
    private val auditRecorder: WorkspaceAuditRecorder,
    private val interactions: ObjectProvider<Interactions>,
    private val modes: ObjectProvider<ChatModes>,
) {

    /** The last liveness probe per mapping, with the time it was taken. */
    private val looked = ConcurrentHashMap<Long, Pair<Boolean, OffsetDateTime>>()

    /**
     * Record that the agent wants [port] of [row] exposed, and ask the person. Returns the
     * mapping and whether this call is what created it (a re-request reuses it). An existing
     * mapping for the port is returned as it is, whatever its state.
     */
    @Transactional
    fun request(row: BoxSession, port: Int, reason: String?, agentName: String): Pair<BoxPortMapping, Boolean> {
        val sessionId = checkNotNull(row.id)
        // An existing mapping wins before the cap check, so asking again for a port already on the
        // list never counts against the cap, even when it was refused.
        mappings.findByBoxSessionIdAndContainerPort(sessionId, port)?.let { return it to false }

        // Only the live ones count: a refused or closed request frees its slot.
        val live = mappings.findByBoxSessionIdOrderByCreatedAtAscIdAsc(sessionId).count { mapping ->
            mapping.state == BoxPortState.PENDING || mapping.state == BoxPortState.ENABLED
        }
        val cap = settings.maxPorts()
        // The cap counts PENDING and ENABLED mappings. For example, with maxPorts 3, two pending
        // and one enabled port refuse a fourth request, while refused and disabled ones free a
        // slot.
        if (live >= cap) {
            throw BoxTools.Refused(
                "This session already has $live of the $cap ports it may have asked for or open. " +
                    "Close one with the person's help on the session page, or open a new session."
            )
        }

        // The mapping is saved first so it has an id, which the interaction needs as its targetId
        // and enable needs for the probe cache.
        val mapping = mappings.save(
            BoxPortMapping(
                workspaceId = row.workspaceId, llmSessionId = row.llmSessionId, boxSessionId = sessionId,
                containerPort = port, reason = reason, requestedBy = agentName,
            )
        )

        // An auto-approving chat does not get a prompt: the port is enabled right away.
        if (modes.getObject().of(row.llmSessionId) == ChatMode.AUTO) {
            auditRecorder.recordAutomated(
                row.workspaceId,
                WorkspaceAuditCategory.AGENT,
                "$agentName exposed port $port of box session ${row.id} without asking: the chat is in auto mode",
                agentName,
            )
            // If enable throws here, the transaction rolls back and takes the saved mapping with
            // it, so no pending row is left behind without a prompt.
            enable(mapping, "$agentName (auto mode)")
            return mapping to true
        }

        // The interaction is keyed by kind "box.port" and the mapping id, and settle, delete and
        // closed settle it under that same pair.
        interactions.getObject().ask(
            workspaceId = row.workspaceId,
            llmSessionId = row.llmSessionId,
            kind = "box.port",
            subjectId = mapping.id,
            askedBy = agentName,
            question = "$agentName wants to expose port $port of box session ${row.id} on ${row.boxName}" +
                reason?.takeIf { r -> r.isNotBlank() }?.let { r -> ": $r" }.orEmpty(),
            options = listOf(
                InteractionOption("allow", "Allow", "primary"),
                InteractionOption("reject", "Reject", "danger"),
            ),
        )
        auditRecorder.recordAutomated(
            row.workspaceId,
            WorkspaceAuditCategory.AGENT,
            "$agentName asked to expose port $port of box session ${row.id}",
            agentName,
        )
        return mapping to true
    }

    fun of(llmSessionId: Long): List<BoxPortMapping> = mappings.findByLlmSessionIdOrderByCreatedAtAscIdAsc(llmSessionId)
    fun of(row: BoxSession): List<BoxPortMapping> =
        mappings.findByBoxSessionIdOrderByCreatedAtAscIdAsc(checkNotNull(row.id))

    /** The mapping, or a [BoxPortNotFoundException] naming the id that did not resolve. */
    fun find(id: Long): BoxPortMapping = mappings.findByIdOrNull(id) ?: throw BoxPortNotFoundException(id)

    /**
     * Publish the port on the box. Returns what the agent is told. A port whose session is
     * gone or that cannot be forwarded throws, and the mapping is left as it was.
     */
    @Transactional
    fun enable(mapping: BoxPortMapping, by: String): String {
        val row = sessions.findByIdOrNull(mapping.boxSessionId) ?: run {
            throw BoxPortSessionClosedException(mapping.containerPort)
        }
        if (!row.open) throw BoxPortSessionClosedException(mapping.containerPort)
        val box = boxes.byId(row.boxRef) ?: throw BoxPortSessionClosedException(mapping.containerPort)

        val forwarded = try {
            boxes.client(box).forward(row.remoteSessionId, mapping.containerPort)
        } catch (failed: BoxCallException) {
            // The call's message is preferred, and its code stands in when the message is null, so
            // the exception always names a cause.
            throw BoxPortUnreachableException(mapping.containerPort, failed.message ?: failed.code)
        }

        val exposed = BoxPorts.of(box, forwarded)
        // The mapping is changed only after forward succeeds, so a failed forward throws with the
        // state, host port and url untouched.
        mapping.state = BoxPortState.ENABLED
        mapping.hostPort = forwarded.hostPort
        mapping.url = exposed.url
        mapping.note = exposed.note
        decided(mapping, by)
        // A probe from before this enable may say closed, so it is dropped and the next alive call
        // connects afresh.
        looked.remove(mapping.id)

        val outcome = "Allowed - ${exposed.url}"
        val how = exposed.note?.let { n -> " ($n)" }.orEmpty()
        told(
            mapping,
            "Port ${mapping.containerPort} of box session ${row.id} is now reachable at ${exposed.url}$how. " +
                "$by opened it. Serve on 0.0.0.0 or 127.0.0.1 inside the session.",
        )
        settle(mapping, outcome, by, "Port ${mapping.containerPort} of box session ${row.id} exposed at ${exposed.url}")
        return outcome
    }

    /** The person said no. The agent is told, and may ask again for a different port. */
    @Transactional
    fun refuse(mapping: BoxPortMapping, by: String): String {
        mapping.state = BoxPortState.REFUSED
        decided(mapping, by)
        told(mapping, "$by did not allow port ${mapping.containerPort} of box session ${mapping.boxSessionId} to be exposed.")
        settle(mapping, "Rejected", by, "Exposing port ${mapping.containerPort} of box session ${mapping.boxSessionId} refused")
        return "Rejected"
    }

    /** The person closed an open port. The mapping stays, so the history does too. */
    @Transactional
    fun disable(mapping: BoxPortMapping, by: String): String {
        close(mapping)
        mapping.state = BoxPortState.DISABLED
        decided(mapping, by)
        told(mapping, "Port ${mapping.containerPort} of box session ${mapping.boxSessionId} was closed by $by.")
        settle(mapping, "Disabled", by, "Port ${mapping.containerPort} of box session ${mapping.boxSessionId} closed")
        return "Disabled"
    }

    /** Remove the mapping from the list entirely and close any port it has open. */
    @Transactional
    fun delete(mapping: BoxPortMapping, by: String) {
        // The state is read before close, because close does nothing unless the mapping is
        // ENABLED. It does not change the state, but reading first keeps the check independent of
        // close.
        val open = mapping.state == BoxPortState.ENABLED
        close(mapping)
        // Refused and disabled mappings were already answered, so only enabled or still-pending
        // ones tell the agent again.
        if (open || mapping.state == BoxPortState.PENDING) {
            // A port that was never answered is as gone as one that was closed, so the
            // agent hears about it too.
            told(mapping, "Port ${mapping.containerPort} of box session ${mapping.boxSessionId} was removed by $by; it is not exposed.")
        }
        interactions.getObject().settled("box.port", checkNotNull(mapping.id), "Removed", by)
        auditRecorder.record(
            mapping.workspaceId,
            WorkspaceAuditCategory.AGENT,
            "Exposed port ${mapping.containerPort} of box session ${mapping.boxSessionId} removed",
        )
        looked.remove(mapping.id)
        // The interaction is settled and the audit recorded before the row is deleted, while the
        // mapping id is still valid to name.
        mappings.delete(mapping)
    }

    /**
     * The session ended. Its ports went with it, so they are closed here rather than left
     * reading as ENABLED - otherwise the agent is handed URLs for ports that are no longer
     * published.
     */
    @Transactional
    fun closed(row: BoxSession) {
        // Only ENABLED mappings change. Pending ones are left pending, and the agent is not told
        // here.
        of(row).filter { mapping -> mapping.state == BoxPortState.ENABLED }.forEach { mapping ->
            mapping.state = BoxPortState.DISABLED
            mappings.save(mapping)
            // The session is gone, so no unforward is tried. Only the stored state and the
            // interaction are brought in line with it.
            interactions.getObject()
                .settled("box.port", checkNotNull(mapping.id), "Closed with the session", "orknux")
        }
    }

    /**
     * Is an enabled port answering right now? A closed one is not. A probe is reused for
     * [BoxSettings.portCheckSeconds], so the page can ask every so often without probing
     * the port each time.
     */
    fun alive(mapping: BoxPortMapping): Pair<Boolean, OffsetDateTime?> {
        if (mapping.state != BoxPortState.ENABLED || mapping.url == null || mapping.hostPort == null) {
            return false to null
        }
        val mappingId = checkNotNull(mapping.id)
        val seen = looked[mappingId]
        // The cached probe is reused while it is younger than portCheckSeconds. For example, with
        // 30 seconds, a probe taken at 12:00:00 answers every call until 12:00:30, and the next
        // call after that connects again.
        if (seen != null && seen.second.isAfter(OffsetDateTime.now().minusSeconds(settings.portCheckSeconds().toLong()))) {
            return seen
        }
        // A url with no parsable host gives no probe and is not cached, so the next call tries
        // again.
        val host = runCatching { URI(mapping.url!!).host }.getOrNull() ?: return false to null
        val wait = settings.portCheckWaitMillis()
        // Any exception, including a bad host or a negative wait, falls to getOrDefault(false), so
        // an unprobeable port reads as closed and is cached that way.
        val open = runCatching { // connect refused/timed out = the tunnel is gone: closed
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, mapping.hostPort!!), wait)
                // A service is allowed to hold the connection open without speaking, and
                // most of them will. A closed port is one that does not accept at all, and
                // a read that times out is the proof that somebody picked up.
                socket.soTimeout = wait
                try {
                    // A byte or a clean end of stream both mean the port accepted the connection,
                    // so either counts as open. Only a failed connect, caught by the runCatching,
                    // gives false.
                    socket.getInputStream().read() != -1
                } catch (e: SocketTimeoutException) {
                    true
                }
            }
        }.getOrDefault(false)
        val now = OffsetDateTime.now()
        // The result is stored under the mapping id, so enable and delete drop it to keep a stale
        // answer from outliving the state change.
        looked[mappingId] = open to now
        return open to now
    }

    /** Unpublish an enabled port, best effort: a session that is already gone has nothing to tell. */
    private fun close(mapping: BoxPortMapping) {
        if (mapping.state != BoxPortState.ENABLED) return
        val row = sessions.findByIdOrNull(mapping.boxSessionId) ?: return
        val box = boxes.byId(row.boxRef) ?: return
        // Failures of unforward are swallowed, so disable and delete go ahead even when the box
        // cannot be reached.
        if (row.open) runCatching { boxes.client(box).unforward(row.remoteSessionId, mapping.containerPort) }
    }

    /**
     * Every decision passes through here, so the mapping is saved once with its new state, time
     * and decider.
     */
    private fun decided(mapping: BoxPortMapping, by: String) {
        mapping.decidedAt = OffsetDateTime.now()
        mapping.decidedBy = by
        mappings.save(mapping)
    }

    /** Posts [text] to the agent's session inbox as an answer. */
    private fun told(mapping: BoxPortMapping, text: String) {
        // Messages go out as ANSWER events, so the agent reads the outcome as the reply to its
        // request.
        inbox.post(mapping.llmSessionId, SessionEventKind.ANSWER, text)
    }

    private fun settle(mapping: BoxPortMapping, outcome: String, by: String, audit: String) {
        interactions.getObject().settled("box.port", checkNotNull(mapping.id), outcome, by)
        auditRecorder.record(mapping.workspaceId, WorkspaceAuditCategory.AGENT, audit)
    }
}
