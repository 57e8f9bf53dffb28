/*
 * Serves GraphQL for boxes: the admin-only register of boxes, the sessions agents open on them,
 * the ports those sessions expose, their logs and command output, and the installation's box
 * settings. Session reads look a box up through Boxes, ask its client only while it is running,
 * and fall back to what is stored here when it cannot be asked; boxSessions and sessionBoxes write
 * a changed status back through remembered. Conversation reads check that the session is readable
 * and that the box session is in its family, while port changes check the mapping's workspace.
 * Registration and setting changes are audited after they are applied.
 */
package io.telrarel.orknux.server.box

import io.telrarel.orknux.orkbox.model.SessionDto
import io.telrarel.orknux.server.attachment.InstallationSettingsAPI
import io.telrarel.orknux.server.attachment.InstallationSettingsView
import io.telrarel.orknux.server.llm.LlmSessionRepository
import io.telrarel.orknux.server.llm.SessionFamily
import io.telrarel.orknux.server.llm.SessionVisibility
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.graphql.data.method.annotation.SchemaMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller
import tools.jackson.databind.ObjectMapper
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * The GraphQL API for boxes: their registration, the sessions agents run on
 * them, the ports those sessions expose, and the installation's box
 * settings. Changes to a box's registration and to the settings are
 * audited.
 */
@Controller
class BoxAPI(
    private val boxes: Boxes,
    private val rows: BoxRepository,
    private val sessionRows: BoxSessionRepository,
    private val llmSessions: LlmSessionRepository,
    private val settings: BoxSettings,
    private val local: LocalBox,
    private val installationSettings: InstallationSettingsAPI,
    private val access: WorkspaceAccess,
    private val visibility: SessionVisibility,
    private val auditRecorder: WorkspaceAuditRecorder,
    private val mapper: ObjectMapper,
    private val sessionLog: BoxSessionLog,
    private val editHistory: BoxEditHistory,
    private val secrets: BoxSecrets,
    private val exposed: ExposedPorts,
    private val grants: BoxGrants,
    private val family: SessionFamily
) {

    @QueryMapping
    fun boxes(): List<BoxView> {
        access.requireAdmin()
        return boxes.all().map(::view)
    }

    @QueryMapping
    fun box(@Argument id: String): BoxView? {
        access.requireAdmin()
        // Admin only; an unknown id gives null here, whereas boxInfo throws BoxNotFoundException
        // for the same case.
        return boxes.byId(id)?.let(::view)
    }

    /**
     * What the box says about itself, fetched when asked.
     */
    @QueryMapping
    fun boxInfo(@Argument id: String): BoxInfoView {
        access.requireAdmin()
        val box = boxes.byId(id) ?: throw BoxNotFoundException(id)
        // Any BoxCallException from the info call becomes BoxUnreachableException with the box's
        // name and the call's message; other exceptions pass through unchanged.
        val info = try {
            boxes.client(box).info()
        } catch (failed: BoxCallException) {
            throw BoxUnreachableException(box.name, failed.message)
        }
        return BoxInfoView.of(info)
    }

    /**
     * The sessions recorded for this box, merged with those the box itself
     * currently holds, newest first and at most 200 of them. A recorded
     * session's status is refreshed from what the box says, and stored.
     */
    @QueryMapping
    fun boxSessions(@Argument id: String): List<BoxRemoteSessionView> {
        access.requireAdmin()
        val box = boxes.byId(id) ?: throw BoxNotFoundException(id)
        // Rows are matched on the box's kind and row id, so for a box with no stored row the id
        // passed is null; at most 200 come back, newest first.
        val recorded = sessionRows.findTop200ByBoxKindAndBoxIdOrderByCreatedAtDescIdDesc(box.kind, box.row?.id)
        // Only a running box is asked what it holds.
        val client = boxes.clientIfRunning(box)
        // held stays null both when the box is not running and when asking it failed while there
        // are recorded rows to show; an empty list means the box answered with no sessions, and
        // the status rules below tell these cases apart.
        val held: List<SessionDto>? = client?.let {
            try {
                it.sessions(null)
            } catch (failed: BoxCallException) {
                // Fail only when there is nothing recorded to show instead.
                if (recorded.isEmpty()) throw BoxUnreachableException(box.name, failed.message)
                null
            }
        }
        // Live sessions keyed by their id on the box, to be matched against each row's
        // remoteSessionId.
        val byRemoteId = (held ?: emptyList()).associateBy { it.id }
        val ours = recorded.map { row ->
            val live = byRemoteId[row.remoteSessionId]
            // The cases are tried in order, so a session the box still reports always takes its
            // live status, even on a closed row. Example: an open remote row the box answered
            // without becomes stopped and is stored with a closing time; the same row when the box
            // could not be asked keeps its stored status.
            val status = when {
                live != null -> remembered(row, live.status)
                // Closed in our record: nothing to ask.
                !row.open -> row.status
                // The local box has restarted since this session was made.
                row.boxKind == BoxKind.LOCAL && !localHolds(row) -> remembered(row, "stopped")
                // The box answered and no longer holds this session.
                held != null -> remembered(row, "stopped")
                // The box could not be asked: the last known status stands.
                else -> row.status
            }
            BoxRemoteSessionView.of(row, status, live, mapper)
        }
        // Sessions the box holds with no recorded row are listed from the box's own data, with no
        // status refresh and nothing stored.
        val known = recorded.map { it.remoteSessionId }.toSet()
        val others = (held ?: emptyList())
            .filter { it.id !in known }
            .map { BoxRemoteSessionView.of(it, mapper) }
        // The merged list can pass 200, since up to 200 rows are joined by every unrecorded live
        // session; it is cut only after sorting. Kotlin orders null keys below any time, so
        // descending puts unparseable times last, and the stable sort leaves ties with recorded
        // rows ahead of held ones.
        val reachable = ours + others
        // A creation time that does not parse sorts as unknown.
        return reachable.sortedByDescending { view ->
            runCatching { OffsetDateTime.parse(view.createdAt).toInstant() }.getOrNull()
        }.take(200)
    }

    /**
     * Every label any box currently has, sorted. Open to any signed-in
     * user.
     */
    @QueryMapping
    fun boxLabels(): List<String> {
        // Boxes without a label are dropped, and a label shared by several boxes appears once.
        access.requireSignedIn()
        return boxes.all().mapNotNull(KnownBox::label).distinct().sorted()
    }

    @SchemaMapping(field = "health", typeName = "Box")
    fun health(box: BoxView): BoxHealthView? {
        // A box with no stored row is checked through localHealth; any other box reports its own
        // up flag and detail through boxes.remote(row).health().
        val row = box.known.row
            ?: return localHealth(box.known)
        val (up, detail) = boxes.remote(row).health()
        return BoxHealthView(if (up) BoxHealthStatus.UP else BoxHealthStatus.DOWN, detail)
    }

    /**
     * UP only when the box's default runtime, found by name among the runtimes it lists, is
     * available; a runtime missing from the list, an unavailable one, or any Throwable on the way,
     * including a failed info call, gives DOWN with a reason.
     */
    private fun localHealth(box: KnownBox): BoxHealthView = try {
        val info = boxes.client(box).info()
        val runtime = info.runtimes.firstOrNull { it.name == info.defaultRuntime }
        when {
            runtime == null ->
                BoxHealthView(BoxHealthStatus.DOWN, "It offers no runtime")
            runtime.available ->
                BoxHealthView(BoxHealthStatus.UP, null)
            else ->
                BoxHealthView(
                    BoxHealthStatus.DOWN,
                    runtime.unavailableReason ?: "The ${runtime.name} runtime is not available"
                )
        }
    } catch (failed: Throwable) {
        BoxHealthView(BoxHealthStatus.DOWN, failed.message ?: "It did not start")
    }

    @SchemaMapping(field = "capacity", typeName = "Box")
    fun capacity(box: BoxView): BoxCapacity? = boxes.capacity(box.known)

    /**
     * How many sessions on this box are ready: 0 for a box that is not
     * running, null when the box cannot be asked.
     */
    @SchemaMapping(field = "activeSessions", typeName = "Box")
    fun activeSessions(box: BoxView): Int? {
        // A box that is not running gives 0 without any call; a running one is asked for its
        // sessions with status ready and the size of that answer is returned.
        val client = boxes.clientIfRunning(box.known) ?: return 0
        return try {
            client.sessions(status = "ready").size
        } catch (failed: BoxCallException) {
            null
        }
    }

    @MutationMapping
    fun createBox(@Argument input: BoxInput): BoxView {
        access.requireAdmin()
        // Name, address and label are each validated before anything is saved, so a refusal leaves
        // no row and no audit entry.
        val name = validName(input.name, replacing = null)
        val address = validAddress(input.address)
        val label = validLabel(input.label)
        // A blank or absent token is stored as null.
        val token = input.token?.trim()?.takeIf { it.isNotEmpty() }
        val row = rows.save(
            Box(
                name = name,
                label = label,
                address = address,
                token = token,
                lastModifiedBy = currentUser()
            )
        )
        auditRecorder.record(null, WorkspaceAuditCategory.INTEGRATION, "Box $name added at $address")
        // The saved row is read back through Boxes by its id as a decimal string, so the returned
        // view is built the same way as those the queries return.
        return view(boxes.byId(row.id.toString())!!)
    }

    @MutationMapping
    fun updateBox(@Argument id: String, @Argument input: BoxInput): BoxView {
        access.requireAdmin()
        // The local box's id is the string local and is refused outright; any other id that is not
        // a number or names no row gives BoxNotFoundException.
        if (id == "local") throw LocalBoxNotEditableException()
        val row = id.toLongOrNull()?.let(rows::findByIdOrNull) ?: throw BoxNotFoundException(id)
        // The old name, label and address are kept so the audit entries written after the save can
        // be chosen by what changed.
        val before = Triple(row.name, row.label, row.address)
        // Passing this row's own id lets the box keep its current name without being refused as
        // taken.
        val name = validName(input.name, replacing = row.id)
        // An absent address keeps the stored one, but the label has no such fallback: validLabel
        // refuses a missing label, so every update must send it again.
        val address = validAddress(input.address ?: row.address)
        val label = validLabel(input.label)
        val newToken = input.token?.trim()?.takeIf { it.isNotEmpty() }
        // Example: stored token abc and input abc is no change; input of only spaces gives
        // newToken null, which clears a stored token and counts as a change; an absent token is
        // never a change.
        val tokenChanged = input.token != null && newToken != row.token
        row.name = name
        row.address = address
        row.label = label
        // Absent token: leave the stored one alone.
        if (input.token != null) row.token = newToken
        row.lastModifiedAt = OffsetDateTime.now()
        row.lastModifiedBy = currentUser()
        rows.save(row)
        // Each changed field gets its own audit entry, written after the save, so a rename
        // together with a move writes two.
        if (before.first != name) auditRecorder.record(null, WorkspaceAuditCategory.INTEGRATION, "Box ${before.first} renamed to $name")
        if (before.third != address) auditRecorder.record(null, WorkspaceAuditCategory.INTEGRATION, "Box $name moved to $address")
        if (before.second != label) {
            // Grants on the old label move to the new one; say how many.
            val following = before.second?.let { grants.relabel(it, label) } ?: 0
            auditRecorder.record(
                null,
                WorkspaceAuditCategory.INTEGRATION,
                "Box $name label set to $label" +
                    (if (following > 0) ", and the $following agents granted ${before.second} with it" else "")
            )
        }
        // Only that the token changed is recorded, never its value.
        if (tokenChanged) auditRecorder.record(
            null,
            WorkspaceAuditCategory.INTEGRATION,
            if (row.token == null) "Box $name token cleared" else "Box $name token changed"
        )
        // Read back by the id string the caller gave, which is numeric here since the local id was
        // refused above.
        return view(boxes.byId(id)!!)
    }

    /**
     * The stored token, on demand. The reveal is audited.
     */
    @MutationMapping
    fun revealBoxToken(@Argument id: String): String? {
        access.requireAdmin()
        // Only stored rows have a token; the local id is not a number and so gives
        // BoxNotFoundException.
        val row = id.toLongOrNull()?.let(rows::findByIdOrNull) ?: throw BoxNotFoundException(id)
        // The reveal is audited before the token is returned, including when no token is stored.
        auditRecorder.record(null, WorkspaceAuditCategory.INTEGRATION, "Token for box ${row.name} revealed")
        return row.token
    }

    @MutationMapping
    fun deleteBox(@Argument id: String): Boolean {
        access.requireAdmin()
        if (id == "local") throw LocalBoxNotRemovableException()
        // A missing or non-numeric id gives false rather than an error, so a second delete of the
        // same box returns false.
        val row = id.toLongOrNull()?.let(rows::findByIdOrNull) ?: return false
        rows.delete(row)
        auditRecorder.record(null, WorkspaceAuditCategory.INTEGRATION, "Box ${row.name} removed")
        return true
    }

    /**
     * Asks the box at an address for its info, with a token, before the
     * box is saved. Given an `id` and no token, the stored token of that
     * box is used, still against the address as given. A failure says why
     * the box could not be used; a success names the box and its version.
     */
    @MutationMapping
    fun testBoxConnection(
        @Argument address: String,
        @Argument token: String?,
        @Argument id: String?
    ): BoxConnectionTestView {
        access.requireAdmin()
        val target = validAddress(address)
        // A stored token is looked up only when no token argument came at all and an id was given;
        // an unknown id simply leaves no token.
        val stored = if (token == null && id != null) {
            id.toLongOrNull()?.let(rows::findByIdOrNull)?.token
        } else null
        return try {
            // The token used is a non-blank given token, trimmed, or else the stored one. A token
            // argument of only spaces becomes null while stored is also null, so the call goes out
            // with no token. The address tested is always the one given, never the stored box's.
            val info = boxes.remote(target, token?.trim()?.takeIf { it.isNotEmpty() } ?: stored).info()
            BoxConnectionTestView(
                ok = true,
                message = "Connected to ${info.name} ${info.version}",
                version = info.version
            )
        } catch (failed: BoxCallException) {
            // Cases are checked in order, so a 401 is reported as a refused token whatever its
            // code. Example for the last case: status null, code x, message m gives The box
            // answered, two spaces, x: m, and the replace collapses the double space to one.
            val message = when {
                failed.status == 401 ->
                    "The box refused the token: ${failed.message}"
                failed.code == "unreachable" ->
                    "Could not reach the box: ${failed.message}"
                failed.code == "address_refused" ->
                    "The Networking rules do not let this server call it: ${failed.message}"
                // Any other failure is shown with the box's own code and message.
                else -> "The box answered ${failed.status ?: ""} ${failed.code}: ${failed.message}"
                    .replace("  ", " ")
            }
            BoxConnectionTestView(ok = false, message = message, version = null)
        }
    }

    // ---- BoxPort mappings ----

    @QueryMapping
    fun sessionBoxPorts(@Argument sessionId: Long): List<BoxPortView> {
        // Anyone who may read the conversation may list its ports; each mapping's view looks up
        // its session row and whether the port answered.
        visibility.requireReadable(sessionId)
        return exposed.of(sessionId).map(::portView)
    }

    @MutationMapping
    fun enableBoxPort(@Argument id: Long): BoxPortView =
        decide(id) { mapping, by -> exposed.enable(mapping, by) }

    @MutationMapping
    fun disableBoxPort(@Argument id: Long): BoxPortView =
        decide(id) { mapping, by -> exposed.disable(mapping, by) }

    @MutationMapping
    fun deleteBoxPort(@Argument id: Long): Long {
        // The mapping is found before the workspace check; the caller needs only visibility of
        // that workspace, and the deleted id is echoed back.
        val mapping = exposed.find(id)
        access.requireVisible(mapping.workspaceId)
        exposed.delete(mapping, currentUser())
        return id
    }

    /**
     * Shared by enable and disable: find the mapping, check its workspace is visible to the
     * caller, apply the change as the current user, then find it again so the view shows the state
     * after the change.
     */
    private fun decide(id: Long, act: (BoxPortMapping, String) -> Unit): BoxPortView {
        val mapping = exposed.find(id)
        access.requireVisible(mapping.workspaceId)
        act(mapping, currentUser())
        return portView(exposed.find(id))
    }

    private fun portView(mapping: BoxPortMapping): BoxPortView {
        // The box session may no longer exist, in which case the view carries an empty box name
        // and no label.
        val row = sessionRows.findByIdOrNull(mapping.boxSessionId)
        // Whether the port answered, and when that was last checked.
        val (alive, checkedAt) = exposed.alive(mapping)
        return BoxPortView(
            id = requireNotNull(mapping.id),
            sessionBoxId = mapping.boxSessionId,
            boxName = row?.boxName ?: "",
            boxLabel = row?.let(::labelOf),
            port = mapping.containerPort,
            reason = mapping.reason,
            state = mapping.state,
            url = mapping.url,
            note = mapping.note,
            requestedBy = mapping.requestedBy,
            createdAt = mapping.createdAt.toString(),
            decidedAt = mapping.decidedAt?.toString(),
            decidedBy = mapping.decidedBy,
            alive = alive,
            checkedAt = checkedAt?.toString()
        )
    }

    // ---- BoxSession panels ----

    /**
     * The box sessions of this conversation and its family of sessions,
     * newest first, each with its status refreshed where its box can still
     * be asked.
     */
    @QueryMapping
    fun sessionBoxes(@Argument sessionId: Long): List<SessionBoxView> {
        visibility.requireReadable(sessionId)
        // family.of gives the session ids of this conversation's family and rows of any of them
        // are listed; liveStatus may store a changed status for each on the way.
        return sessionRows.findByLlmSessionIdInOrderByCreatedAtDescIdDesc(family.of(sessionId))
            .map { SessionBoxView.of(it, liveStatus(it), labelOf(it)) }
    }

    /**
     * A box session's events after `after`. A remote box is asked
     * directly. A local session's events are recorded here first, so what
     * was recorded can still be shown once the local box can no longer be
     * asked.
     */
    @QueryMapping
    fun sessionBoxLog(
        @Argument sessionId: Long,
        @Argument sessionBoxId: Long,
        @Argument after: Int?
    ): BoxLogView {
        visibility.requireReadable(sessionId)
        // A box session outside this conversation's family is reported as not found, so a readable
        // conversation cannot reach another conversation's box sessions by id.
        val row = sessionRows.findByIdOrNull(sessionBoxId)
            ?.takeIf { it.llmSessionId in family.of(sessionId) }
            ?: throw BoxNotFoundException(sessionBoxId.toString())
        // A missing or negative after reads from 0; example: after -5 gives since 0.
        val since = (after ?: 0).toLong().coerceAtLeast(0L)
        // A remote box's log is not stored here, so it is read straight from the box.
        if (row.boxKind != BoxKind.LOCAL) return remoteLog(row, since)

        val id = requireNotNull(row.id)
        // Recording comes first so the read below includes what the box held just now; gone is
        // null only when that recording succeeded.
        val gone = recordLive(row)
        // At most 1000 events per call; the caller pages by passing back next.
        val events = sessionLog.after(id, since, 1000)
            .map { BoxEventView(it.seq.toInt(), it.at, it.type, it.data) }
        // next is the last returned sequence, or since unchanged when nothing is newer, so a poll
        // with no new events asks again from the same place.
        val next = events.lastOrNull()?.seq ?: since.toInt()
        // Example: the local box restarted but events were recorded earlier, so they come back as
        // available with the reason attached; with nothing recorded the log is unavailable and
        // only the standalone message is shown.
        return when {
            gone == null ->
                BoxLogView(events, next, available = true, message = null)
            sessionLog.any(id) ->
                BoxLogView(events, next, available = true, message = "${gone.reason}; this is the log as last recorded")
            // Nothing was recorded for this session.
            else ->
                BoxLogView(emptyList(), since.toInt(), available = false, message = gone.alone)
        }
    }

    /** A remote session's events, read from its box. */
    private fun remoteLog(row: BoxSession, since: Long): BoxLogView {
        // When there is no client, reach always supplies a reason, which requireNotNull relies on.
        val (client, unreachable) = reach(row)
        if (client == null) {
            return BoxLogView(emptyList(), since.toInt(), available = false, message = requireNotNull(unreachable).alone)
        }
        return try {
            // Up to 1000 events after since; next is taken from the box's page rather than from
            // the last event.
            val page = client.logs(row.remoteSessionId, since, 1000, null)
            // Event data is masked for this session's secrets.
            val events = page.events.map { event -> BoxEventView(event.seq.toInt(), event.at, event.type, secrets.mask(row, event.data)) }
            BoxLogView(events, page.nextSeq.toInt(), available = true, message = null)
        } catch (failed: BoxCallException) {
            BoxLogView(emptyList(), since.toInt(), available = false, message = goneFrom(row, failed).alone)
        }
    }

    /** Why a session can no longer be asked: `reason` to go with what was
     *  recorded of it, `alone` when nothing else is shown. */
    private class Gone(val reason: String, val alone: String = reason)

    /**
     * Records a local session's latest events from its box. Returns why
     * the session can no longer be asked, or null when it could be.
     */
    private fun recordLive(row: BoxSession): Gone? {
        /**
         * Returns reach's reason when there is no client, or the failure's reason when recording
         * threw a BoxCallException; other exceptions propagate.
         */
        val (client, unreachable) = reach(row)
        if (client == null) return unreachable
        return try {
            sessionLog.record(row, client)
            null
        } catch (failed: BoxCallException) {
            goneFrom(row, failed)
        }
    }

    /** The client to ask about this session, or why there is none. */
    private fun reach(row: BoxSession): Pair<BoxClient?, Gone?> {
        // Boxes no longer knows the box: for a local session that reads as the local box being
        // switched off, for a remote one as removed from configuration.
        val box = boxes.byId(row.boxRef) ?: return null to if (row.boxKind == BoxKind.LOCAL) {
            Gone("Box ${row.boxName} is switched off")
        } else {
            Gone("Box ${row.boxName} is no longer configured")
        }
        // A local session made before the local box's current start is never asked, since that box
        // cannot hold it.
        if (row.boxKind == BoxKind.LOCAL && !localHolds(row)) {
            return null to restarted(row)
        }
        // A known box without a running client is also reported with the restarted reason, for
        // remote sessions as well as local ones.
        return boxes.clientIfRunning(box)?.let { it to null } ?: (null to restarted(row))
    }

    private fun restarted(row: BoxSession) = Gone(
        reason = "Box ${row.boxName} has restarted since",
        alone = "Box ${row.boxName} has restarted since this session"
    )

    /**
     * Turns a box's error code into a reason. Example: local box running since 10:05 and session
     * created 10:00 with session_not_found gives the restarted reason; created 10:10 gives the
     * session-missing reason.
     */
    private fun goneFrom(row: BoxSession, failed: BoxCallException): Gone = when (failed.code) {
        "session_not_found" -> {
            if (row.boxKind == BoxKind.LOCAL) {
                val since = local.runningSince()
                // This comparison uses the start time with its fractions of a second, unlike
                // localHolds, which cuts them off.
                if (since != null && since.isAfter(row.createdAt)) restarted(row)
                else Gone("Box ${row.boxName} no longer has this session")
            } else {
                Gone("Box ${row.boxName} no longer has this session")
            }
        }
        "execution_not_found" ->
            Gone("Box ${row.boxName} no longer has this command")
        else ->
            Gone("Box ${row.boxName} could not be asked: ${failed.message}")
    }

    // ---- Command output ----

    /**
     * A page of one command's output, from `offset`, at most `limit`
     * bytes, together with how much of it a conversation shows.
     */
    @QueryMapping
    fun sessionBoxOutput(
        @Argument sessionId: Long,
        @Argument sessionBoxId: Long,
        @Argument executionId: String,
        @Argument offset: Int?,
        @Argument limit: Int?
    ): BoxOutputView = readOutput(sessionId, sessionBoxId, executionId, offset, limit)
        .copy(shownLimit = settings.outputShownBytes())

    /**
     * Reads the output from the box. When the box can no longer be asked,
     * a local session falls back to the output kept for it here.
     */
    private fun readOutput(
        sessionId: Long,
        sessionBoxId: Long,
        executionId: String,
        offset: Int?,
        limit: Int?
    ): BoxOutputView {
        // Same access rules as the log: a readable conversation, and a box session in its family.
        visibility.requireReadable(sessionId)
        val row = sessionRows.findByIdOrNull(sessionBoxId)
            ?.takeIf { it.llmSessionId in family.of(sessionId) }
            ?: throw BoxNotFoundException(sessionBoxId.toString())
        // Example: offset -10 and limit null with outputBytes 65536 give from 0 and most 16384;
        // limit 100000 would be cut to 65536 and limit 0 raised to 1.
        val from = (offset ?: 0).coerceAtLeast(0).toLong()
        val most = (limit ?: 16384).coerceIn(1, settings.outputBytes())
        // Either a client or a reason is present; the try below returns on success, so gone is
        // only set on the fallback path.
        val (client, unreachable) = reach(row)
        val gone = if (client == null) {
            requireNotNull(unreachable)
        } else {
            try {
                // Reads the combined stream of this execution from from, at most most bytes, with
                // the session's secrets masked before returning.
                val chunk = client.output(row.remoteSessionId, executionId, "combined", from, most)
                // Example: most 16384 and a finished command with offset 0 and next 500 give read
                // 500 and end true; a running command is never at its end, however little came
                // back.
                val read = chunk.next - chunk.offset
                // The end is reached once the command has finished and less than was asked for came back.
                return BoxOutputView(
                    secrets.mask(row, chunk.text),
                    chunk.offset.toInt(),
                    chunk.next.toInt(),
                    chunk.status != null && chunk.status != "running" && read < most,
                    true,
                    null
                )
            } catch (failed: BoxCallException) {
                goneFrom(row, failed)
            }
        }
        // A remote session keeps no output here, so it comes back empty and unavailable,
        // positioned at from.
        if (row.boxKind != BoxKind.LOCAL) {
            return BoxOutputView("", from.toInt(), from.toInt(), false, false, gone.alone)
        }
        // Null when this command's output was not kept, which is also reported as unavailable.
        val kept = sessionLog.output(requireNotNull(row.id), executionId)
            ?: return BoxOutputView(
                "", from.toInt(), from.toInt(), false, false,
                "${gone.reason}, and this command's output was not kept"
            )
        val bytes = kept.text.toByteArray(Charsets.UTF_8)
        // The kept text starts at its own offset within the whole output.
        val start = maxOf(from, kept.startOffset)
        // Offsets count UTF-8 bytes of the kept text. Example: startOffset 1000 with 3000 kept
        // bytes and from 2500 gives index 1500 and a slice of at most most bytes ending by 3000;
        // from 5000 gives index 3000, an empty slice and end true.
        val index = (start - kept.startOffset).coerceAtMost(bytes.size.toLong()).toInt()
        val slice = bytes.copyOfRange(index, minOf(bytes.size, index + most))
        val end = index + slice.size >= bytes.size
        // Kept output is shown as available with the reason attached; at its end, kept output
        // marked truncated also says the rest was not kept.
        return BoxOutputView(
            String(slice, Charsets.UTF_8),
            start.toInt(),
            (start + slice.size).toInt(),
            end,
            true,
            if (end && kept.truncated) {
                "${gone.reason}; this is the output as last recorded, and the rest of it was not kept"
            } else {
                "${gone.reason}; this is the output as last recorded"
            }
        )
    }

    /** Whether the local box has been running since before this session was made. */
    private fun localHolds(row: BoxSession): Boolean {
        val since = local.runningSince() ?: return false
        // The start time is cut to whole seconds before comparing. Example: running since
        // 10:00:00.700 and session created 10:00:00.200: cut to 10:00:00, not after, so held;
        // without the cut it would count as a restart.
        return !since.truncatedTo(ChronoUnit.SECONDS).isAfter(row.createdAt)
    }

    /**
     * Closed rows keep their status; an open local row from before the last start becomes stopped;
     * an unknown or not-running box leaves the stored status; session_not_found becomes stopped;
     * any other call failure leaves the stored status. Changes are stored through remembered.
     */
    private fun liveStatus(row: BoxSession): String {
        if (!row.open) return row.status
        if (row.boxKind == BoxKind.LOCAL && !localHolds(row)) return remembered(row, "stopped")
        val box = boxes.byId(row.boxRef) ?: return row.status
        val client = boxes.clientIfRunning(box) ?: return row.status
        val live = try {
            client.session(row.remoteSessionId).status
        } catch (failed: BoxCallException) {
            if (failed.code != "session_not_found") return row.status
            "stopped"
        }
        return remembered(row, live)
    }

    /**
     * A local row's label is always local; other rows take the current label of their Box row, or
     * null when that row is gone or boxId is null.
     */
    private fun labelOf(row: BoxSession): String? =
        if (row.boxKind == BoxKind.LOCAL) "local"
        else row.boxId?.let(rows::findByIdOrNull)?.label

    /** Stores a changed status; a session that is no longer open is closed and its edit history forgotten. */
    private fun remembered(row: BoxSession, live: String): String {
        // Nothing is written when the status is unchanged. Example: ready to stopped sets closedAt
        // if unset, forgets the edit history and saves; ready to creating only saves the new
        // status.
        if (live != row.status) {
            row.status = live
            if (live !in OPEN_STATUSES && row.closedAt == null) row.closedAt = OffsetDateTime.now()
            if (live !in OPEN_STATUSES) editHistory.forget(row)
            sessionRows.save(row)
        }
        return live
    }

    // ---- Installation settings ----

    @SchemaMapping(field = "localBoxEnabled", typeName = "InstallationSettings")
    fun localBoxEnabled(source: InstallationSettingsView): Boolean = settings.localEnabled()

    @SchemaMapping(field = "localBoxLocation", typeName = "InstallationSettings")
    fun localBoxLocation(source: InstallationSettingsView): String? = settings.localLocation()

    @SchemaMapping(field = "localBoxLocationConfigured", typeName = "InstallationSettings")
    fun localBoxLocationConfigured(source: InstallationSettingsView): String = settings.localLocationConfigured()

    @SchemaMapping(field = "localBoxRuntime", typeName = "InstallationSettings")
    fun localBoxRuntime(source: InstallationSettingsView): String = settings.localRuntime()

    @SchemaMapping(field = "localBoxMaxSessions", typeName = "InstallationSettings")
    fun localBoxMaxSessions(source: InstallationSettingsView): Int = settings.localMaxSessions()

    /**
     * Each Configured field here returns a fixed number; the field beside it reads the current
     * value from BoxSettings.
     */
    @SchemaMapping(field = "localBoxMaxSessionsConfigured", typeName = "InstallationSettings")
    fun localBoxMaxSessionsConfigured(source: InstallationSettingsView): Int = 50

    @SchemaMapping(field = "boxMaxPorts", typeName = "InstallationSettings")
    fun boxMaxPorts(source: InstallationSettingsView): Int = settings.maxPorts()

    @SchemaMapping(field = "boxMaxPortsConfigured", typeName = "InstallationSettings")
    fun boxMaxPortsConfigured(source: InstallationSettingsView): Int = 5

    @SchemaMapping(field = "boxPortCheckSeconds", typeName = "InstallationSettings")
    fun boxPortCheckSeconds(source: InstallationSettingsView): Int = settings.portCheckSeconds()

    @SchemaMapping(field = "boxPortCheckSecondsConfigured", typeName = "InstallationSettings")
    fun boxPortCheckSecondsConfigured(source: InstallationSettingsView): Int = 15

    @SchemaMapping(field = "boxPortCheckWaitMillis", typeName = "InstallationSettings")
    fun boxPortCheckWaitMillis(source: InstallationSettingsView): Int = settings.portCheckWaitMillis()

    @SchemaMapping(field = "boxPortCheckWaitMillisConfigured", typeName = "InstallationSettings")
    fun boxPortCheckWaitMillisConfigured(source: InstallationSettingsView): Int = 1500

    @SchemaMapping(field = "localBoxDefaultTtlSeconds", typeName = "InstallationSettings")
    fun localBoxDefaultTtlSeconds(source: InstallationSettingsView): Int = settings.localDefaultTtlSeconds()

    @SchemaMapping(field = "localBoxDefaultTtlSecondsConfigured", typeName = "InstallationSettings")
    fun localBoxDefaultTtlSecondsConfigured(source: InstallationSettingsView): Int = 7200

    @SchemaMapping(field = "localBoxMaxTtlSeconds", typeName = "InstallationSettings")
    fun localBoxMaxTtlSeconds(source: InstallationSettingsView): Int = settings.localMaxTtlSeconds()

    @SchemaMapping(field = "localBoxMaxTtlSecondsConfigured", typeName = "InstallationSettings")
    fun localBoxMaxTtlSecondsConfigured(source: InstallationSettingsView): Int = 86400

    @SchemaMapping(field = "localBoxIdleTimeoutSeconds", typeName = "InstallationSettings")
    fun localBoxIdleTimeoutSeconds(source: InstallationSettingsView): Int = settings.localIdleTimeoutSeconds()

    @SchemaMapping(field = "localBoxIdleTimeoutSecondsConfigured", typeName = "InstallationSettings")
    fun localBoxIdleTimeoutSecondsConfigured(source: InstallationSettingsView): Int = 900

    @SchemaMapping(field = "boxCommandWaitSeconds", typeName = "InstallationSettings")
    fun boxCommandWaitSeconds(source: InstallationSettingsView): Int = settings.commandWaitSeconds()

    @SchemaMapping(field = "boxCommandWaitSecondsConfigured", typeName = "InstallationSettings")
    fun boxCommandWaitSecondsConfigured(source: InstallationSettingsView): Int = 300

    @SchemaMapping(field = "boxCommandTimeoutSeconds", typeName = "InstallationSettings")
    fun boxCommandTimeoutSeconds(source: InstallationSettingsView): Int = settings.commandTimeoutSeconds()

    @SchemaMapping(field = "boxCommandTimeoutSecondsConfigured", typeName = "InstallationSettings")
    fun boxCommandTimeoutSecondsConfigured(source: InstallationSettingsView): Int = 1800

    @SchemaMapping(field = "boxOutputBytes", typeName = "InstallationSettings")
    fun boxOutputBytes(source: InstallationSettingsView): Int = settings.outputBytes()

    @SchemaMapping(field = "boxOutputBytesConfigured", typeName = "InstallationSettings")
    fun boxOutputBytesConfigured(source: InstallationSettingsView): Int = 65536

    @SchemaMapping(field = "localBoxOutputKeptBytes", typeName = "InstallationSettings")
    fun localBoxOutputKeptBytes(source: InstallationSettingsView): Int = settings.localOutputKeptBytes()

    @SchemaMapping(field = "localBoxOutputKeptBytesConfigured", typeName = "InstallationSettings")
    fun localBoxOutputKeptBytesConfigured(source: InstallationSettingsView): Int = 1048576

    @SchemaMapping(field = "boxOutputShownBytes", typeName = "InstallationSettings")
    fun boxOutputShownBytes(source: InstallationSettingsView): Int = settings.outputShownBytes()

    @SchemaMapping(field = "boxOutputShownBytesConfigured", typeName = "InstallationSettings")
    fun boxOutputShownBytesConfigured(source: InstallationSettingsView): Int = 4194304

    @SchemaMapping(field = "boxRequestTimeoutSeconds", typeName = "InstallationSettings")
    fun boxRequestTimeoutSeconds(source: InstallationSettingsView): Int = settings.requestTimeoutSeconds()

    @SchemaMapping(field = "boxRequestTimeoutSecondsConfigured", typeName = "InstallationSettings")
    fun boxRequestTimeoutSecondsConfigured(source: InstallationSettingsView): Int = 30

    @SchemaMapping(field = "boxEditUndoSteps", typeName = "InstallationSettings")
    fun boxEditUndoSteps(source: InstallationSettingsView): Int = settings.editUndoSteps()

    @SchemaMapping(field = "boxEditUndoStepsConfigured", typeName = "InstallationSettings")
    fun boxEditUndoStepsConfigured(source: InstallationSettingsView): Int = 10

    @SchemaMapping(field = "boxSessionIdleSeconds", typeName = "InstallationSettings")
    fun boxSessionIdleSeconds(source: InstallationSettingsView): Int = settings.sessionIdleSeconds()

    @SchemaMapping(field = "boxSessionIdleSecondsConfigured", typeName = "InstallationSettings")
    fun boxSessionIdleSecondsConfigured(source: InstallationSettingsView): Int = 7200

    /**
     * Each setter below builds its audit entry from the argument before changed runs, and hands
     * its BoxSettings call to changed as the lambda.
     */
    @MutationMapping
    fun setLocalBoxEnabled(@Argument enabled: Boolean): InstallationSettingsView =
        changed(if (enabled) "The local box switched on" else "The local box switched off") {
            settings.setLocalEnabled(enabled, it)
        }

    @MutationMapping
    fun setLocalBoxLocation(@Argument location: String?): InstallationSettingsView {
        // A blank or absent location is passed on as null and audited as the default location.
        val given = location?.trim()?.takeIf { it.isNotEmpty() }
        return changed(
            given?.let { "The local box makes its sessions in $it" }
                ?: "The local box makes its sessions in the default location"
        ) { settings.setLocalLocation(given, it) }
    }

    @MutationMapping
    fun setLocalBoxRuntime(@Argument runtime: String): InstallationSettingsView =
        changed("The local box runs sessions with the ${runtime.trim().lowercase(Locale.ROOT)} runtime") {
            settings.setLocalRuntime(runtime, it)
        }

    @MutationMapping
    fun setLocalBoxMaxSessions(@Argument count: Int): InstallationSettingsView =
        changed("The local box lets up to $count sessions work at once") {
            settings.setLocalMaxSessions(count, it)
        }

    /**
     * A count of 0 gets its own audit wording.
     */
    @MutationMapping
    fun setBoxMaxPorts(@Argument count: Int): InstallationSettingsView =
        changed(
            if (count == 0) "Agents may not ask to expose box ports"
            else "A box session may expose up to $count ports"
        ) { settings.setMaxPorts(count, it) }

    @MutationMapping
    fun setBoxPortCheckSeconds(@Argument seconds: Int): InstallationSettingsView =
        changed("Whether an exposed port answers is looked at every $seconds seconds at most") {
            settings.setPortCheckSeconds(seconds, it)
        }

    @MutationMapping
    fun setBoxPortCheckWaitMillis(@Argument millis: Int): InstallationSettingsView =
        changed("A look at an exposed port waits $millis milliseconds") {
            settings.setPortCheckWaitMillis(millis, it)
        }

    @MutationMapping
    fun setLocalBoxDefaultTtlSeconds(@Argument seconds: Int): InstallationSettingsView =
        changed("A local box session lasts $seconds seconds unless it asks otherwise") {
            settings.setLocalDefaultTtlSeconds(seconds, it)
        }

    @MutationMapping
    fun setLocalBoxMaxTtlSeconds(@Argument seconds: Int): InstallationSettingsView =
        changed("A local box session lasts at most $seconds seconds") {
            settings.setLocalMaxTtlSeconds(seconds, it)
        }

    @MutationMapping
    fun setLocalBoxIdleTimeoutSeconds(@Argument seconds: Int): InstallationSettingsView =
        changed("An idle local box session is stopped after $seconds seconds") {
            settings.setLocalIdleTimeoutSeconds(seconds, it)
        }

    @MutationMapping
    fun setBoxCommandWaitSeconds(@Argument seconds: Int): InstallationSettingsView =
        changed("An agent's box command is waited for up to $seconds seconds") {
            settings.setCommandWaitSeconds(seconds, it)
        }

    @MutationMapping
    fun setBoxCommandTimeoutSeconds(@Argument seconds: Int): InstallationSettingsView =
        changed("An agent's box command is stopped after $seconds seconds") {
            settings.setCommandTimeoutSeconds(seconds, it)
        }

    @MutationMapping
    fun setBoxOutputBytes(@Argument bytes: Int): InstallationSettingsView =
        changed("An agent is handed up to $bytes bytes of a box command's output at once") {
            settings.setOutputBytes(bytes, it)
        }

    @MutationMapping
    fun setLocalBoxOutputKeptBytes(@Argument bytes: Int): InstallationSettingsView =
        changed(
            if (bytes == 0) "A local box command's output is not kept"
            else "Up to $bytes bytes of a finished local box command's output are kept"
        ) { settings.setLocalOutputKeptBytes(bytes, it) }

    @MutationMapping
    fun setBoxOutputShownBytes(@Argument bytes: Int): InstallationSettingsView =
        changed("A conversation shows up to $bytes bytes of one box command's output") {
            settings.setOutputShownBytes(bytes, it)
        }

    @MutationMapping
    fun setBoxRequestTimeoutSeconds(@Argument seconds: Int): InstallationSettingsView =
        changed("A request to a box is given up on after $seconds seconds") {
            settings.setRequestTimeoutSeconds(seconds, it)
        }

    @MutationMapping
    fun setBoxSessionIdleSeconds(@Argument seconds: Int): InstallationSettingsView =
        changed("A box session an agent opens stops after $seconds seconds with no command") {
            settings.setSessionIdleSeconds(seconds, it)
        }

    @MutationMapping
    fun setBoxEditUndoSteps(@Argument steps: Int): InstallationSettingsView =
        changed(
            if (steps == 0) "An agent's box edits are not kept for undoing"
            else "An agent can undo its last $steps box edits"
        ) { settings.setEditUndoSteps(steps, it) }

    /** Applies a setting change as the current user, refreshes the local box and audits the change. */
    private fun changed(entry: String, set: (String) -> Unit): InstallationSettingsView {
        // The admin check comes first, so a refused caller changes nothing; if the setter throws,
        // refresh and audit are skipped, so a rejected value is never audited.
        access.requireAdmin()
        set(currentUser())
        // The local box is refreshed after every setting change, including those not about the
        // local box.
        local.refresh()
        auditRecorder.record(null, WorkspaceAuditCategory.WORKSPACE, entry)
        // Returns the whole installation settings view, so the client sees every field after the
        // change.
        return installationSettings.installationSettings()
    }

    private fun validName(given: String, replacing: Long?): String {
        // Names are trimmed and must be 1 to 255 characters; local in any letter case is reserved
        // for the built-in box and reported as taken.
        val name = given.trim()
        if (name.isEmpty() || name.length > 255) throw BoxNameInvalidException(given)
        // "local" is the built-in box's name.
        if (name.equals("local", ignoreCase = true)) throw BoxNameTakenException(name)
        // Another row with this name is a clash. Example: renaming box 7 to its own name finds row
        // 7, which equals replacing, so it passes; creating passes replacing null, so any row
        // found clashes.
        rows.findByName(name)?.takeIf { it.id != replacing }?.let { throw BoxNameTakenException(name) }
        return name
    }

    /**
     * A label is required: null, blank, or over 255 characters after trimming all throw
     * BoxLabelRequiredException.
     */
    private fun validLabel(given: String?): String =
        given?.trim()?.takeIf { it.isNotEmpty() && it.length <= 255 } ?: throw BoxLabelRequiredException()

    /**
     * Null input, or an address Boxes.normalisedAddress returns null for, throws
     * BoxAddressInvalidException; the normalised form is what gets stored.
     */
    private fun validAddress(given: String?): String =
        given?.let { Boxes.normalisedAddress(it) } ?: throw BoxAddressInvalidException(given ?: "")

    private fun view(box: KnownBox): BoxView = BoxView(box)

    /**
     * Without an authentication in the security context, changes are attributed to system.
     */
    private fun currentUser(): String =
        SecurityContextHolder.getContext().authentication?.name ?: "system"
}

/** Sessions requested from the API. */
const val BOX_SESSIONS_LISTED = 200

/** Bytes of output read in one page. */
const val BOX_OUTPUT_PAGE = 16_384

/** The state of a running session. */
private val RUNNING = "running"
