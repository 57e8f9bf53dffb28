/*
 * Turns an agent's named tool calls into requests against remote sessions on its boxes, and
 * answers each call with a JSON string. A call enters at run, which checks that the agent still
 * has boxes and parses the arguments, then hands them to answering. answering dispatches by tool
 * name and turns refusals and exceptions into an error object. Most tools resolve a Held through
 * held and clientFor, act through that session's client, and then call touch to mark the row used
 * and record the session log. Writes, edits and fetched artifacts record before-and-after contents
 * in the edit history, which step walks to undo and redo them. Status reports pass through
 * remember, which closes the row and forgets that history once the box reports a status outside
 * OPEN_STATUSES.
 */
package io.telrarel.orknux.server.box

import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.orkbox.model.CreateSessionRequest
import io.telrarel.orknux.orkbox.model.Edit
import io.telrarel.orknux.orkbox.model.EditRequest
import io.telrarel.orknux.orkbox.model.ExecuteRequest
import io.telrarel.orknux.orkbox.model.ExecutionDto
import io.telrarel.orknux.orkbox.model.FileEntry
import io.telrarel.orknux.orkbox.model.GitSource
import io.telrarel.orknux.orkbox.model.MoveRequest
import io.telrarel.orknux.orkbox.model.SearchMatch
import io.telrarel.orknux.orkbox.model.SearchRequest
import io.telrarel.orknux.orkbox.model.SearchResult
import io.telrarel.orknux.orkbox.model.SessionDto
import io.telrarel.orknux.orkbox.model.Source
import io.telrarel.orknux.orkbox.model.UpdateSessionRequest
import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.attachment.AttachmentStore
import io.telrarel.orknux.server.chat.AgentTools
import io.telrarel.orknux.server.llm.LlmSessionRepository
import io.telrarel.orknux.server.llm.LlmSessionStore
import io.telrarel.orknux.server.llm.SessionFamily
import io.telrarel.orknux.server.llm.SessionScratchpadService
import io.telrarel.orknux.server.llm.StoredTypes
import io.telrarel.orknux.server.security.InstallationAddress
import io.telrarel.orknux.server.variable.VariableTools
import io.telrarel.orknux.server.workflow.SavedArtifactRepository
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import io.telrarel.orknux.workflow.script.StoredKind

import java.time.Duration
import java.time.OffsetDateTime
import java.util.Base64

import org.slf4j.LoggerFactory
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service

import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * The box tools: an agent's sessions on the boxes it may use, the commands it
 * runs in them and the files it works with there.
 */
@Service
class BoxTools(
    private val boxes: Boxes,
    private val sessions: BoxSessionRepository,
    private val settings: BoxSettings,
    private val store: LlmSessionStore,
    private val auditRecorder: WorkspaceAuditRecorder,
    private val mapper: ObjectMapper,
    private val sessionLog: BoxSessionLog,
    private val address: InstallationAddress,
    private val history: BoxEditHistory,
    private val secrets: BoxSecrets,
    private val variableTools: VariableTools,
    private val pads: SessionScratchpadService,
    private val artifacts: SavedArtifactRepository,
    private val attachments: AttachmentStore,
    private val exposed: ExposedPorts,
    private val family: SessionFamily,
    private val llmSessions: LlmSessionRepository,
) {
    /**
     * Decides from the labels stored on the agent whether these tools are offered at all. run asks
     * boxes.labelsNow again on every call, so an earlier offer does not by itself let a later call
     * through.
     */
    fun offered(agent: Agent): Boolean = agent.boxLabels.isNotEmpty()

    /**
     * NAMES is built from SPECS, so a name counts as handled only if it has a spec. A branch in
     * answering without a matching spec is never reached through this check.
     */
    fun handles(name: String): Boolean = name in NAMES

    fun specs(): List<ToolSpec> = SPECS

    /**
     * Each call is checked again here: an agent whose boxes were taken away since the tools were
     * offered gets a refusal before its arguments are even read.
     */
    fun run(agent: Agent, name: String, arguments: String, sessionId: Long?): String {
        if (boxes.labelsNow(agent).isEmpty()) return refuse("This agent has not been given any boxes")
        // Empty or whitespace-only arguments are read as an empty object, so a tool with no
        // parameters (orkbox_list) can be called with none. Text that does not parse is refused
        // before any box is contacted.
        val args = runCatching { mapper.readTree(arguments.ifBlank { "{}" }) }.getOrNull()
            ?: return refuse("The arguments were not a JSON object")
        // answered is always a JSON string: either the tool's answer or an error object built by
        // refuse, which is why masking can be applied to it uniformly.
        val answered = answering(agent, name, args, sessionId)
        // Secrets handed to this conversation's boxes go out masked, refusals included.
        return if (sessionId != null) secrets.maskConversation(sessionId, answered) else answered
    }

    /**
     * Catch clauses are tried in order, so the specific ones must stay above the final Exception
     * clause, or their codes and messages would be replaced by the generic text.
     */
    private fun answering(agent: Agent, name: String, a: JsonNode, conversation: Long?): String =
        try {
            when (name) {
                LIST -> list(agent)
                OPEN -> open(agent, a, conversation)
                SESSIONS -> listSessions(agent, a, conversation)
                CLOSE -> close(agent, a, conversation)
                EXTEND -> extend(agent, a, conversation)
                EXEC -> exec(agent, a, conversation)
                EXECUTION -> execution(agent, a, conversation)
                OUTPUT -> output(agent, a, conversation)
                STDIN -> stdin(agent, a, conversation)
                SIGNAL -> signal(agent, a, conversation)
                FILES -> files(agent, a, conversation)
                READ -> read(agent, a, conversation)
                WRITE -> write(agent, a, conversation)
                EDIT -> edit(agent, a, conversation)
                STAT -> stat(agent, a, conversation)
                DELETE -> delete(agent, a, conversation)
                MOVE -> move(agent, a, conversation)
                UNDO -> step(agent, a, conversation, undoing = true)
                REDO -> step(agent, a, conversation, undoing = false)
                SEARCH -> search(agent, a, conversation)
                LOG -> log(agent, a, conversation)
                EXPORT -> export(agent, a, conversation)
                IMPORT -> import(agent, a, conversation)
                FETCH_ARTIFACT -> fetchArtifact(agent, a, conversation)
                EXPOSE -> expose(agent, a, conversation)
                PORTS -> ports(agent, a, conversation)
                else -> refuse("There is no tool called $name")
            }
        } catch (refused: Refused) {
            // A Refused carries its own message and optional code, such as undo_off or
            // file_changed, which go to the agent unchanged.
            refuse(refused.message, refused.code)
        } catch (refused: BoxCallException) {
            // A box's own refusal keeps the code the box sent; a missing message falls back to a
            // generic sentence.
            refuse(refused.message ?: "The box refused that", refused.code)
        } catch (stale: LinkageError) {
            // A class that could not be loaded: the call may have reached the box anyway.
            log.warn("Box tool {} could not load its code; the server needs a restart", name, stale)
            // LinkageError is an Error and not an Exception, so the last catch would not see it;
            // it is caught here so the agent learns the call may already have taken effect.
            refuse(
                "The server could not load part of its own code (${stale.javaClass.simpleName} " +
                    "${stale.message.orEmpty()}), so this call's answer could not be read. " +
                    "It may have taken effect in the box anyway - check before you try it " +
                    "again. The server needs a restart.",
                code = "server_needs_restart",
            )
        } catch (missing: BoxNotFoundException) {
            // Answered without a code, unlike the box refusals above.
            refuse("That box is not there any more")
        } catch (refused: Exception) {
            // Anything else is logged with the agent's name and the exception, and its message
            // (when it has one) is passed to the agent as the error.
            log.warn("Box tool {} failed for agent {}", name, agent.name, refused)
            refuse(refused.message ?: "That could not be done")
        }

    /**
     * Describes only the boxes this agent may use, each with live details from its box and its
     * capacity, so one unreachable box does not stop the others being listed.
     */
    private fun list(agent: Agent): String {
        val usable = boxes.usableBy(agent)
        if (usable.isEmpty()) {
            // An empty list still answers with a boxes key, so the caller sees the same shape
            // either way.
            return answer(mapOf("boxes" to emptyList<Any>(), "note" to "No box you may use is available right now."))
        }
        val described = usable.map { box ->
            val entry = mutableMapOf<String, Any?>(
                "name" to box.name,
                "kind" to box.kind.name.lowercase(),
                "label" to box.label,
            )
            // Asked live, as the box answers now.
            val info = runCatching { boxes.client(box).info() }
            // When info failed, the sandbox details are left out and the failure is reported under
            // unreachable instead.
            info.getOrNull()?.let { sandbox ->
                entry["defaultRuntime"] = sandbox.defaultRuntime
                entry["defaultTtlSeconds"] = sandbox.defaultTtlSeconds
                entry["maxTtlSeconds"] = sandbox.maxTtlSeconds
                // Optional runtime fields are put only when present; caches only when non-empty,
                // so an empty list and an absent one read the same.
                entry["runtimes"] = sandbox.runtimes.map { runtime ->
                    buildMap {
                        put("name", runtime.name)
                        put("available", runtime.available)
                        runtime.unavailableReason?.let { put("unavailableReason", it) }
                        put("os", runtime.os)
                        // The shell's words are joined with spaces: ["bash", "-lc"] becomes "bash
                        // -lc".
                        put("shell", runtime.shell.joinToString(" "))
                        runtime.defaultImage?.let { put("defaultImage", it) }
                        if (runtime.caches.isNotEmpty()) put("caches", runtime.caches)
                        put("networkModes", runtime.networkModes)
                    }
                }
            }
            // Capacity is asked separately from info and may be null, in which case none of the
            // session counts appear; a box can thus show counts yet be marked unreachable.
            boxes.capacity(box)?.let { capacity ->
                entry["activeSessions"] = capacity.active
                entry["busySessions"] = capacity.busy
                entry["idleSessions"] = capacity.idle
                entry["maxSessions"] = capacity.max
                entry["freeSessions"] = capacity.free
            }
            // The failure's message, or a fixed sentence when it has none, marks the box as not
            // answering.
            info.exceptionOrNull()?.let { entry["unreachable"] = it.message ?: "it did not answer" }
            entry
        }
        return answer(mapOf("boxes" to described))
    }

    /**
     * Creates a session on the chosen box, stores a BoxSession row for it under the calling
     * conversation, gives the secrets for masking, audits it and answers with the session and a
     * note on how to use it.
     */
    private fun open(agent: Agent, a: JsonNode, conversation: Long?): String {
        // A box session is always tied to a conversation; without one nothing is opened.
        val session = conversation
            ?: throw Refused("A box session belongs to a conversation, and this call has none")
        val usable = boxes.usableBy(agent)
        // A named box is matched case-insensitively among the usable ones only. With no name, a
        // single usable box is taken; with several, e.g. alpha and beta, the call is refused with
        // "Say which box: alpha, beta".
        val box = text(a, "box")?.let { wanted ->
            usable.firstOrNull { it.name.equals(wanted, ignoreCase = true) } ?: throw Refused(
                "You may not use a box called $wanted. The ones you may use: " +
                    usable.joinToString(", ") { it.name }.ifEmpty { "none" } +
                    if (agent.mayAskForTools) ". Another is granted by its label - tools_ungranted says which you could ask for" else "",
            )
        } ?: run {
            when (usable.size) {
                1 -> usable.single()
                0 -> throw Refused("No box you may use is available right now")
                else -> throw Refused("Say which box: " + usable.joinToString(", ") { it.name })
            }
        }
        // git_url also decides whether the clone source is built and whether the extra note about
        // changing a clone is added.
        val gitUrl = text(a, "git_url")
        // Handed out before the request is built, so a variable with no value
        // is refused before anything is opened.
        val handed = handed(agent, a)
        // In both maps the right side of + wins: handed environment overrides the variables
        // argument, and the three fixed labels override any caller label with the same key, so a
        // caller cannot relabel the session's workspace, conversation or agent.
        val options = CreateSessionRequest(
            runtime = text(a, "runtime"),
            image = text(a, "image"),
            // Named workspace variables override variables of the same name.
            env = stringMap(a, "variables").orEmpty() + handed.env,
            network = text(a, "network"),
            caches = strings(a, "caches").orEmpty(),
            ttlSeconds = long(a, "ttl_seconds"),
            // The administrator's idle timeout unless the caller asks for its own.
            idleTimeoutSeconds = long(a, "idle_timeout_seconds") ?: settings.sessionIdleSeconds().toLong(),
            labels = stringMap(a, "labels").orEmpty() + mapOf(
                "orknux.workspace" to agent.workspaceId.toString(),
                "orknux.session" to session.toString(),
                "orknux.agent" to (agent.id?.toString() ?: agent.name),
            ),
            source = gitUrl?.let {
                // git_ref and git_depth are read only when git_url is given; a depth given as
                // "10.7" becomes 10.
                Source(GitSource(it, text(a, "git_ref"), long(a, "git_depth")?.toInt()))
            },
        )
        // The client is resolved for the chosen box, and create is the only call here that reaches
        // the box; anything failing before it leaves nothing opened.
        val client = boxes.client(box)
        val created = client.create(options)
        // The row is saved before secrets, audit and log, as those take the saved row. A session
        // whose first status is not open, such as failed, is stored as already closed.
        val row = sessions.save(
            BoxSession(
                workspaceId = agent.workspaceId,
                llmSessionId = session,
                agentId = agent.id,
                agentName = agent.name,
                boxKind = box.kind,
                boxId = box.row?.id,
                boxName = box.name,
                remoteSessionId = created.id,
                status = created.status,
                lastUsedAt = OffsetDateTime.now(),
                closedAt = if (created.status in OPEN_STATUSES) null else OffsetDateTime.now(),
            ),
        )
        // The secrets' values, so output that prints them is masked.
        secrets.given(row, handed.secrets)
        // Every open is audited under the agent category, naming the new row's id, the box and the
        // agent.
        auditRecorder.recordAutomated(
            agent.workspaceId,
            WorkspaceAuditCategory.AGENT,
            "Box session ${row.id} opened on ${box.name} by ${agent.name}",
            agent.name,
        )
        // The box's log for the new session is recorded against the row right after opening.
        sessionLog.recordQuietly(row, client)
        // The described session and the note are merged into one map; note is not a key of
        // described, so nothing is overwritten.
        val answered = described(row, created)
        // A failed start gets only the failure note; any other status, including ones outside
        // OPEN_STATUSES, gets the usage note.
        val note: Map<String, Any?> = if (created.status == "failed") {
            mapOf("note" to "The session failed to start: ${created.failure ?: "no reason given"}. Nothing can be run in it.")
        } else {
            mapOf(
                "note" to buildString {
                    append("Use session ${row.id} with the other box tools. ")
                    append("Paths are relative to the workspace root. ")
                    append("Close it with $CLOSE when you are done; it is stopped by itself when it expires or sits idle. ")
                    // The watch note depends on the kind of conversation, looked up by its key
                    // prefix.
                    append(watchNote(conversation))
                    if (gitUrl != null) {
                        append(" Before you change, commit or push anything in this clone, load the box-project-changes skill with skill_load: it says how to build and test first, work on a new branch, never push to main or master, and open a pull request.")
                    }
                },
            )
        }
        // Combined map answered as JSON, the url key included, which the watch note asks the agent
        // to pass on.
        return answer(answered + note)
    }

    /**
     * How to tell the person where to watch the session: a conversation whose
     * page shows the link on the call's own line needs no link written.
     */
    private fun watchNote(sessionId: Long?): String {
        // A conversation not found, or one without a key prefix, yields null, which is not in
        // PAGES_DRAWING_CALLS, so the longer note asking the agent to send the link is used.
        val prefix = sessionId?.let { llmSessions.findByIdOrNull(it)?.keyPrefix }
        return if (prefix in PAGES_DRAWING_CALLS) {
            "The person sees a link to watch the commands as they run on this call's own line " +
                "in the conversation, so do not write a link to the session or its address; in " +
                "your next message say once, in one sentence in their language, that you " +
                "started a box session and what you will do in it."
        } else {
            "In your next message to the person you are working for, once, send them `url` so " +
                "they can watch the commands as they run: one sentence in their language saying " +
                "you started a box session and naming in a few words what you will do in it, the " +
                "words for the session being the link - \"I've started a [box session](url) where " +
                "I'll implement the requested changes.\", in Polish \"Rozpocz\u0105\u0142em " +
                "[sesj\u0119 w skrzynce](url), b\u0119d\u0119 tam implementowa\u0142 wymagane " +
                "zmiany projektowe.\" In the thread they are following, as that place writes a " +
                "link: in Slack <url|sesj\u0119 w skrzynce>."
        }
    }

    /**
     * Asks ExposedPorts for a port mapping of a running session and answers with its state and a
     * note fitted to whether a person still has to decide.
     */
    private fun expose(agent: Agent, a: JsonNode, conversation: Long?): String {
        val held = held(agent, a, conversation)
        // The port may come as a number or a string; "8080" is accepted, while 0 or 70000 is
        // refused and a missing port is refused the same way.
        val port = long(a, "port")?.toInt()?.takeIf { it in 1..65535 }
            ?: throw Refused("Say which port, a number from 1 to 65535: the one your server listens on inside the session")

        // Checked against the stored row, so a session the box stopped without this server being
        // told can still pass.
        if (!held.row.open) throw Refused("Box session ${held.row.id} is not running, so nothing in it can be exposed")
        // The second value tells a request made by this call from one that already existed; it
        // picks the note below together with the mapping's state.
        val (mapping, asked) = exposed.request(held.row, port, text(a, "why"), agent.name)

        val answered = buildMap<String, Any?> {
            put("session", held.row.id)
            put("port", port)
            put("state", mapping.state.name.lowercase())
            mapping.url?.let { put("url", it) }
            put(
                "note",
                when {
                    mapping.state == BoxPortState.ENABLED && asked ->
                        "It is exposed at ${mapping.url}; this conversation is in auto mode, so nobody was asked."
                    mapping.state == BoxPortState.ENABLED ->
                        "It is already exposed at ${mapping.url}."
                    !asked ->
                        "You asked for this port already; it is ${mapping.state.name.lowercase()}. You will be told when that changes."
                    else ->
                        "Nothing is exposed yet: the person has been asked in the conversation to allow or reject it, and can change it later on the session page. You will be told the outcome, with the URL, as a message - carry on with other work or end your turn; do not wait or ask again."
                },
            )
        }
        return answer(answered)
    }

    /**
     * Lists every mapping requested for the session, whatever its state.
     */
    private fun ports(agent: Agent, a: JsonNode, conversation: Long?): String {
        val held = held(agent, a, conversation)
        // The URL and note are shown only for an enabled mapping, so a disabled or refused one
        // never hands out an address; the reason given is always shown.
        val listed = exposed.of(held.row).map { mapping ->
            buildMap<String, Any?> {
                put("port", mapping.containerPort)
                put("state", mapping.state.name.lowercase())
                if (mapping.state == BoxPortState.ENABLED) mapping.url?.let { put("url", it) }
                if (mapping.state == BoxPortState.ENABLED) mapping.note?.let { put("note", it) }
                mapping.reason?.let { put("why", it) }
            }
        }
        return answer(mapOf("session" to held.row.id, "ports" to listed))
    }

    /**
     * Lists the rows of this conversation and its related ones, newest first, each refreshed from
     * its box where the box answers.
     */
    private fun listSessions(agent: Agent, a: JsonNode, conversation: Long?): String {
        val session = conversation
            ?: throw Refused("This call has no conversation, so it has no box sessions")
        // Closed rows are left out unless include_closed is true; "true" as a string counts too.
        val includeClosed = bool(a, "include_closed") ?: false
        // The sessions of this conversation and of the ones related to it.
        val rows = sessions.findByLlmSessionIdInOrderByCreatedAtDescIdDesc(family.of(session))
            .filter { includeClosed || it.open }
        val described = rows.map { row ->
            // Asked live; a session the box does not answer for is described as kept here.
            val live = runCatching { clientFor(agent, row).session(row.remoteSessionId) }.getOrNull()
            // Only a live answer updates the row; a row the box no longer knows stays as stored.
            // The open filter ran on the stored state, so a session the box reports closed is
            // still listed this time and closed on the row for later calls.
            if (live != null) remember(row, live.status)
            described(row, live)
        }
        return answer(mapOf("sessions" to described))
    }

    /**
     * Stops the session on its box, closes the row, drops its exposed ports and edit history,
     * audits it and answers with the final status and the number of commands run.
     */
    private fun close(agent: Agent, a: JsonNode, conversation: Long?): String {
        val held = held(agent, a, conversation)
        // The log is recorded once before the stop and once after it.
        sessionLog.recordQuietly(held.row, held.client)
        val closed = held.client.stop(held.row.remoteSessionId)
        // closedAt is set here, before remember, which only sets it when it is still null, so this
        // time is the one kept.
        held.row.closedAt = OffsetDateTime.now()
        exposed.closed(held.row)
        // Forgotten whatever status the box returns; remember also forgets it when that status is
        // not open.
        history.forget(held.row) // nothing can be undone in it
        remember(held.row, closed.status)
        sessionLog.recordQuietly(held.row, held.client)
        auditRecorder.recordAutomated(
            agent.workspaceId,
            WorkspaceAuditCategory.AGENT,
            "Box session ${held.row.id} on ${held.row.boxName} closed by ${agent.name} after ${closed.executions.total} commands",
            agent.name,
        )
        return answer(
            mapOf(
                "session" to held.row.id,
                "closed" to true,
                "status" to closed.status,
                "commandsRun" to closed.executions.total,
            ),
        )
    }

    /**
     * Changes the session's lifetime or idle timeout on the box; whichever of the two is left out
     * is sent as null.
     */
    private fun extend(agent: Agent, a: JsonNode, conversation: Long?): String {
        val held = held(agent, a, conversation)
        val ttl = long(a, "ttl_seconds")
        val idle = long(a, "idle_timeout_seconds")
        // A call giving neither would change nothing, so it is refused before reaching the box.
        if (ttl == null && idle == null) throw Refused("Say ttl_seconds, idle_timeout_seconds, or both")
        // The updated session's status goes through remember, so an extend answered with a stopped
        // status closes the row.
        val extended = held.client.update(held.row.remoteSessionId, UpdateSessionRequest(ttl, idle))
        remember(held.row, extended.status)
        sessionLog.recordQuietly(held.row, held.client)
        return answer(described(held.row, extended))
    }

    /**
     * Runs one command, by shell line or by argv, with the given environment and secrets, and
     * answers with its execution state and output.
     */
    private fun exec(agent: Agent, a: JsonNode, conversation: Long?): String {
        val held = held(agent, a, conversation)
        val command = text(a, "command")
        // An empty argv array counts as not given.
        val argv = strings(a, "argv")?.takeIf { it.isNotEmpty() }
        // Exactly one of the two must be present: command "ls" together with argv ["ls"] is
        // refused, as is a call with neither.
        if ((command == null) == (argv == null)) throw Refused("Give either command or argv, not both and not neither")
        // Waiting is the default; only an explicit false, or "false" as a string, starts the
        // command and answers at once.
        val wait = bool(a, "wait") ?: true
        // The secrets' values, so output that prints them is masked.
        val handed = handed(agent, a)
        secrets.given(held.row, handed.secrets)
        // Secrets are given for masking before the command runs, so output printed while it runs
        // can be masked. wait_seconds falls back to the installation's default and is clamped:
        // 7200 becomes 3600, -5 becomes 0.
        val request = ExecuteRequest(
            command = command,
            argv = argv,
            cwd = text(a, "cwd"),
            env = stringMap(a, "variables").orEmpty() + handed.env,
            stdin = rawText(a, "stdin"),
            interactive = bool(a, "interactive") ?: false,
            timeoutSeconds = long(a, "timeout_seconds") ?: settings.commandTimeoutSeconds().toLong(),
            wait = wait,
            waitSeconds = (long(a, "wait_seconds") ?: settings.commandWaitSeconds().toLong())
                .coerceIn(0, MOST_WAIT_SECONDS),
            maxOutputBytes = settings.outputBytes(),
        )
        // The execution is started on the box and then the session is touched; a failing execute
        // skips touch, as the exception leaves this method.
        val execution = held.client.execute(held.row.remoteSessionId, request)
        touch(held)
        // Only the names of what was handed in, not their values.
        val given = handed.env.keys.sorted()
        // Only the sorted names of the handed environment are added, never their values, and the
        // key is left out when nothing was handed.
        return answer(executed(held.row, execution) + if (given.isEmpty()) emptyMap() else mapOf("environment" to given))
    }

    /**
     * Reads one execution's state. Unlike exec, a missing wait_seconds is passed as null, leaving
     * the wait to the box.
     */
    private fun execution(agent: Agent, a: JsonNode, conversation: Long?): String {
        val held = held(agent, a, conversation)
        val running = held.client.execution(
            held.row.remoteSessionId,
            executionOf(a),
            waitSeconds = long(a, "wait_seconds")?.coerceIn(0, MOST_WAIT_SECONDS),
            maxOutputBytes = settings.outputBytes(),
        )
        touch(held)
        return answer(executed(held.row, running))
    }

    /**
     * Reads a window of an execution's output by byte offset, so output that exec cut in the
     * middle can be read whole in pieces.
     */
    private fun output(agent: Agent, a: JsonNode, conversation: Long?): String {
        val held = held(agent, a, conversation)
        val cap = settings.outputBytes()
        // stdout, stderr or combined are meant; the text is passed on without checking it against
        // these.
        val stream = text(a, "stream") ?: "combined"
        val offset = long(a, "offset")?.coerceAtLeast(0)
        // A negative offset is read as 0. The limit is clamped to between 1 and the installation's
        // output cap, and defaults to the cap: with a cap of 1000, a limit of 0 becomes 1 and 5000
        // becomes 1000.
        val chunk = held.client.output(
            held.row.remoteSessionId,
            executionOf(a),
            stream,
            offset = offset ?: 0,
            limit = long(a, "limit")?.toInt()?.coerceIn(1, cap) ?: cap.toInt(),
        )
        touch(held)
        return answer(
            mapOf(
                "stream" to stream,
                "offset" to chunk.offset,
                "nextOffset" to chunk.next,
                "status" to chunk.status,
                "text" to chunk.text,
                "note" to "Pass nextOffset as offset to read on. An empty text with a finished status is the end.",
            ),
        )
    }

    /**
     * Writes text to the standard input of an interactive execution, optionally closing it
     * afterwards.
     */
    private fun stdin(agent: Agent, a: JsonNode, conversation: Long?): String {
        val held = held(agent, a, conversation)
        // Raw, not trimmed: a newline is part of what is sent.
        val text = rawText(a, "text") ?: throw Refused("Say what text to send")
        // The close flag is parsed once for the call and once for the answer; both read the same
        // argument.
        held.client.stdin(held.row.remoteSessionId, executionOf(a), text, close = bool(a, "close") ?: false)
        touch(held)
        // sent counts UTF-8 bytes, not characters: "é\n" is 3.
        return answer(mapOf("sent" to text.toByteArray().size, "closed" to (bool(a, "close") ?: false)))
    }

    /**
     * Sends a signal to an execution; TERM when none is named. The name is not checked here, so
     * the box decides what it accepts.
     */
    private fun signal(agent: Agent, a: JsonNode, conversation: Long?): String {
        val held = held(agent, a, conversation)
        val signalled = held.client.signal(held.row.remoteSessionId, executionOf(a), text(a, "signal") ?: "TERM")
        touch(held)
        return answer(executed(held.row, signalled))
    }

    /**
     * Lists a directory through the box. The limit defaults to DEFAULT_LIST and is clamped to
     * between 1 and MOST_LIST.
     */
    private fun files(agent: Agent, a: JsonNode, conversation: Long?): String {
        val held = held(agent, a, conversation)
        val listed = held.client.files(
            held.row.remoteSessionId,
            path = text(a, "path"),
            depth = long(a, "depth")?.toInt(),
            glob = text(a, "glob"),
            includeHidden = bool(a, "include_hidden") ?: false,
            limit = long(a, "limit")?.toInt()?.coerceIn(1, MOST_LIST) ?: DEFAULT_LIST,
        )
        touch(held)
        return answer(
            mapOf(
                "path" to listed.path,
                "entries" to listed.entries.map(::entry),
                "truncated" to listed.truncated,
            ),
        )
    }

    /**
     * Reads a file, whole or by lines; start_line and end_line are each passed as null when
     * missing, so the box decides what an open range means.
     */
    private fun read(agent: Agent, a: JsonNode, conversation: Long?): String {
        val held = held(agent, a, conversation)
        val path = text(a, "path") ?: throw Refused("Say which file to read")
        val file = held.client.read(
            held.row.remoteSessionId,
            path,
            startLine = long(a, "start_line")?.toInt(),
            endLine = long(a, "end_line")?.toInt(),
        )
        touch(held)
        // A file that is not text is described, not read out.
        if (!file.text) {
            // A non-text file answers with its size and a pointer to orkbox_export, and no
            // content.
            return answer(
                mapOf(
                    "path" to path,
                    "size" to file.size,
                    "binary" to true,
                    "note" to "This file is not text. orkbox_export with this path takes it out as itself into the session store, under a key you can look at, attach or upload.",
                ),
            )
        }
        // Text is cut at the output cap in bytes: a 3000-byte file with a cap of 1000 answers with
        // its first 1000 bytes and a truncated note.
        val cap = settings.outputBytes()
        val truncated = file.bytes.size > cap
        val body = String(file.bytes, 0, minOf(file.bytes.size, cap))
        return answer(
            buildMap {
                put("path", path)
                put("size", file.size)
                file.lineCount?.let { put("lineCount", it) }
                file.etag?.let { put("etag", it) }
                put("content", body)
                if (truncated) put("truncated", "Only the first $cap bytes are here. Read the rest by start_line and end_line.")
            },
        )
    }

    /**
     * Writes given content or a scratchpad's bytes to a path, replacing what was there, and
     * records the change for undoing when it can.
     */
    private fun write(agent: Agent, a: JsonNode, conversation: Long?): String {
        val held = held(agent, a, conversation)
        val path = text(a, "path") ?: throw Refused("Say which file to write")
        // The scratchpad name is trimmed, while content stays raw, so an empty or whitespace-only
        // content is written as given.
        val fromPad = text(a, "from_scratchpad")
        val given = rawText(a, "content")
        // Both sources at once are refused before anything is read.
        if (fromPad != null && given != null) throw Refused("Give content or from_scratchpad, not both")
        val bytes = when {
            fromPad != null -> {
                // The scratchpad is looked up in the calling conversation, which may differ from
                // the one the session row belongs to.
                val pad = pads.find(held.conversation, fromPad)
                    ?: throw Refused("This conversation has no scratchpad named $fromPad")
                // A scratchpad with a content type holds a file's bytes in
                // Base64; one without holds text.
                val type = pad.contentType
                // Text scratchpads go over as their string's bytes; others must hold Base64, with
                // surrounding whitespace trimmed, or the write is refused.
                if (type.isNullOrBlank()) pad.content.toByteArray()
                else runCatching { Base64.getDecoder().decode(pad.content.trim()) }.getOrNull()
                    ?: throw Refused("Scratchpad $fromPad does not hold the bytes of a file")
            }
            // An empty string writes an empty file.
            given != null -> given.toByteArray()
            else -> throw Refused(
                "Say what to write - content, or from_scratchpad naming a scratchpad; an empty string writes an empty file",
            )
        }
        // The snapshot is taken before writing, as it must hold the file's old contents; the mode
        // is passed only when given.
        val mode = text(a, "mode")
        val before = snapshot(held, path)
        // kept records the write under the path the box reports back, which is the one undo later
        // restores.
        val file = held.client.write(held.row.remoteSessionId, path, bytes, mode)
        // Kept for undoing, with the mode asked for or the one the file had.
        val kept = kept(held, file.path, before, bytes, mode ?: before?.mode)
        touch(held)
        return answer(mapOf("path" to file.path, "size" to file.size, "etag" to file.etag) + kept)
    }

    /**
     * Applies a list of edits through the box as one request, then reads the file back so the
     * change can be undone.
     */
    private fun edit(agent: Agent, a: JsonNode, conversation: Long?): String {
        val held = held(agent, a, conversation)
        val path = text(a, "path") ?: throw Refused("Say which file to edit")
        // edits may be a JSON array or a string holding one; anything else, or an empty array,
        // ends in the refusal after the list is built.
        val argument = topLevel(a, "edits")
        val edits = argument?.takeIf { it.isArray && !it.isEmpty }?.values()?.map { node ->
            val firstLine = long(node, "start_line") ?: long(node, "startLine")
            val start = firstLine?.toInt()
            val end = (long(node, "end_line") ?: long(node, "endLine"))?.toInt()
            val search = rawText(node, "old_text") ?: rawText(node, "oldText")
            // An edit must locate what it replaces, by text or by line; new_text alone is refused.
            if (search == null && start == null) {
                throw Refused("Every edit needs old_text, the text to replace, or start_line, the first line to replace")
            }
            // An end without a start leaves the replaced range undefined.
            if (end != null && start == null) throw Refused("end_line needs start_line")
            // A missing new_text replaces with nothing, so the matched text or lines are removed.
            Edit(
                // Not trimmed: old_text is found verbatim.
                oldText = search,
                newText = rawText(node, "new_text") ?: rawText(node, "newText") ?: "",
                replaceAll = bool(node, "replace_all") ?: bool(node, "replaceAll") ?: false,
                startLine = start,
                endLine = end,
                regex = bool(node, "regex") ?: false,
            )
        } ?: throw Refused("Give edits: an array of {old_text or start_line and end_line, new_text, replace_all, regex}")
        // The snapshot is taken before the box edits the file.
        val before = snapshot(held, path)
        val result = held.client.edit(held.row.remoteSessionId, EditRequest(path, edits))
        // The file as the edit left it, read back for undoing.
        val after = before?.let {
            // The result is read only when a snapshot exists; a failed read leaves after null,
            // which makes kept answer that this edit cannot be undone.
            runCatching { held.client.read(held.row.remoteSessionId, result.path, null, null).bytes }.getOrNull()
        }
        // An edit does not change the mode, so the mode before stands for after too.
        val kept = kept(held, result.path, before, after, before?.mode)
        touch(held)
        return answer(
            mapOf(
                "path" to result.path,
                "size" to result.size,
                "etag" to result.etag,
                "replacements" to result.replacements,
            ) + kept,
        )
    }

    /**
     * A missing path is sent as an empty string rather than refused, and the box decides what that
     * names.
     */
    private fun stat(agent: Agent, a: JsonNode, conversation: Long?): String {
        val held = held(agent, a, conversation)
        val found = held.client.stat(held.row.remoteSessionId, text(a, "path") ?: "")
        touch(held)
        return answer(entry(found))
    }

    /**
     * A delete is not recorded in the edit history. A later undo of an earlier write to that path
     * finds the file different and drops that step.
     */
    private fun delete(agent: Agent, a: JsonNode, conversation: Long?): String {
        val held = held(agent, a, conversation)
        val path = text(a, "path") ?: throw Refused("Say what to delete")
        held.client.delete(held.row.remoteSessionId, path, recursive = bool(a, "recursive") ?: false)
        touch(held)
        return answer(mapOf("path" to path, "deleted" to true))
    }

    /**
     * A move is not recorded either; undoing a change to either path afterwards finds the file
     * different and drops that step.
     */
    private fun move(agent: Agent, a: JsonNode, conversation: Long?): String {
        val held = held(agent, a, conversation)
        val from = text(a, "from") ?: throw Refused("Say what to move: from")
        val to = text(a, "to") ?: throw Refused("Say where to move it: to")
        held.client.move(held.row.remoteSessionId, MoveRequest(from, to, overwrite = bool(a, "overwrite") ?: false))
        touch(held)
        return answer(mapOf("from" to from, "to" to to, "moved" to true))
    }

    // -- undo and redo ---------------------------------------------------

    /**
     * What was at [path] before a change, for undoing. Null when it cannot be
     * kept: undoing is off, the stat failed, or it is not a plain file small
     * enough to hold.
     */
    private fun snapshot(held: Held, path: String): Snapshot? {
        // With no undo steps configured, nothing is read before a change.
        if (settings.editUndoSteps() <= 0) return null
        val before = try {
            // A stat failing with the not-found code is kept as an absent file, so undoing a write
            // that created it removes it. Any other box refusal means no snapshot; other exception
            // types propagate and fail the whole call.
            held.client.stat(held.row.remoteSessionId, path)
        } catch (missing: BoxCallException) {
            if (missing.code != FILE_NOT_FOUND) return null
            // A file that is not there is kept as absent.
            return Snapshot(null, null)
        }
        // Directories, links and files larger than the output cap are not kept; an unknown size
        // counts as 0 and passes to the read.
        if (before.type != "file" || (before.size ?: 0) > settings.outputBytes()) return null
        // If the read fails the change simply goes unrecorded; the call itself goes on.
        val bytes = runCatching { held.client.read(held.row.remoteSessionId, path, null, null).bytes }.getOrNull()
            ?: return null
        // A mode is kept only if it is 3 or 4 octal digits: "0755" is kept, "rwxr-xr-x" becomes
        // null.
        return Snapshot(bytes, before.mode?.takeIf { MODE.matches(it) })
    }

    /**
     * Records the change to [path] for undoing, or answers that it cannot be
     * taken back.
     */
    private fun kept(
        held: Held,
        path: String,
        before: Snapshot?,
        after: ByteArray?,
        afterMode: String?,
    ): Map<String, Any?> {
        // Decides whether a change can go into the session's history; when it cannot, the history
        // is told something changed unrecorded and the answer gains an undo note.
        val session = held.row
        val steps = settings.editUndoSteps()
        // With undo turned off, no note is added at all.
        if (steps <= 0) return emptyMap()
        val most = settings.outputBytes()
        // A missing snapshot, no after-bytes, or after-bytes over the cap make the change
        // unrecordable; e.g. writing 5000 bytes with a cap of 4000 gets the note.
        if (before == null || after == null || after.size > most) {
            history.changedUnrecorded(session)
            return mapOf(
                "undo" to "This change cannot be taken back with $UNDO: the file is not a plain file " +
                    "of at most $most bytes.",
            )
        }
        // At most steps changes are kept, and a change is dropped once it is older than the local
        // maximum session lifetime.
        history.record(
            session,
            BoxEditHistory.Change(
                path = path,
                before = before.bytes,
                beforeMode = before.mode,
                after = after,
                afterMode = afterMode?.takeIf { MODE.matches(it) },
            ),
            keep = steps,
            staleAfter = Duration.ofSeconds(settings.localMaxTtlSeconds().toLong()),
        )
        // A recorded change adds nothing to the answer.
        return emptyMap()
    }

    /** What stands at [path] in the session now, or null when there is no such file. */
    private fun current(held: Held, path: String): ByteArray? =
        try {
            // Only not-found reads as absent; any other failure propagates out of the undo or redo
            // that asked.
            held.client.read(held.row.remoteSessionId, path, null, null).bytes
        } catch (missing: BoxCallException) {
            if (missing.code == FILE_NOT_FOUND) null else throw missing
        }

    /**
     * Restores [path] in the session to [bytes], or takes it out of it when
     * there were none to return to.
     */
    private fun restore(held: Held, path: String, bytes: ByteArray?, mode: String?) {
        // No bytes means the file did not exist on that side of the change, so it is deleted,
        // non-recursively.
        if (bytes == null) {
            held.client.delete(held.row.remoteSessionId, path, recursive = false)
        } else {
            held.client.write(held.row.remoteSessionId, path, bytes, mode)
        }
    }

    /**
     * Undoes or redoes up to `steps` changes in the session, newest first. A
     * file changed since by anything else is left as it is and that step
     * dropped.
     */
    private fun step(agent: Agent, a: JsonNode, conversation: Long?, undoing: Boolean): String {
        // Moves up to steps changes between the undo and redo stacks, restoring each file, and
        // stops at the first file that changed since.
        val held = held(agent, a, conversation)
        val session = held.row
        val verb = if (undoing) "undo" else "redo"
        // A closed session's history was forgotten when it closed, so undo is refused outright
        // with its own code.
        if (!held.row.open) {
            throw Refused(
                "Session ${held.row.id} is closed, and what could be undone in it went with it",
                code = "session_closed",
            )
        }
        // With undo turned off there is no history to walk, so this is refused before the history
        // is touched.
        if (settings.editUndoSteps() <= 0) {
            throw Refused("Box edits are not kept for undoing on this installation: Box edit undo steps is 0 in Admin Settings", code = "undo_off")
        }
        // steps defaults to 1 and is clamped: 0 becomes 1 and 500 becomes 100.
        val steps = (long(a, "steps") ?: 1L).coerceIn(1, 100).toInt()

        val done = mutableListOf<Map<String, String>>()
        var stopped: String? = null
        // The stacks are read and changed only inside this block; undo pops from undo and pushes
        // onto redo, redo the other way.
        history.using(session) { stacks ->
            val from = if (undoing) stacks.undo else stacks.redo
            val onto = if (undoing) stacks.redo else stacks.undo
            repeat(steps) {
                // An empty stack skips the step; the following steps find it empty too, so the
                // loop ends having done what it could.
                val change = from.removeLastOrNull() ?: return@repeat
                // Undoing expects the file as the change left it; redoing expects it as it was
                // before the change.
                val expected = if (undoing) change.after else change.before
                val now = current(held, change.path)
                // An absent expectation matches only an absent file; otherwise the bytes must be
                // equal. A file created by a write and since deleted fails this check.
                val unchanged = if (expected == null) now == null else now != null && now.contentEquals(expected)
                // The popped change is neither restored nor pushed onto the other stack, so it
                // leaves the history; returning from using ends any remaining steps.
                if (!unchanged) {
                    stopped = "${change.path} has changed since (by a command, a move or another tool), " +
                        "so it was left as it is and that step dropped from the history. Read the file and " +
                        "edit it instead."
                    return@using
                }
                // Each side's mode is restored together with its bytes.
                if (undoing) restore(held, change.path, change.before, change.beforeMode)
                else restore(held, change.path, change.after, change.afterMode)
                // Pushed only after the restore succeeded, so a failed restore propagates without
                // moving the change across.
                onto.addLast(change) // the opposite step puts this one back
                done += mapOf(
                    "path" to change.path,
                    "now" to when {
                        // A change with no before-bytes was the creation of the file, so undoing
                        // it removes the file and redoing it creates the file again.
                        undoing && change.before == null -> "removed, as it did not exist before"
                        !undoing && change.before == null -> "created again"
                        else -> "restored"
                    },
                )
            }
        }
        // Touched even if no step was done.
        touch(held)
        // A change found stale with nothing done is refused with file_changed; with some steps
        // done the answer carries the reason under stopped instead.
        stopped?.let { if (done.isEmpty()) throw Refused(it, code = "file_changed") }
        if (done.isEmpty()) {
            throw Refused("There is nothing to $verb in session ${held.row.id}", code = "nothing_to_$verb")
        }
        // The depths are read after the block, so they count the change dropped on a stop as gone.
        val (canUndo, canRedo) = history.depth(session)
        return answer(
            buildMap {
                put(if (undoing) "undone" else "redone", done)
                put("canUndo", canUndo)
                put("canRedo", canRedo)
                stopped?.let { put("stopped", it) }
            },
        )
    }

    /**
     * Searches for a pattern under one path through the box, or across the workspace entry by
     * entry when no path below the root is given.
     */
    private fun search(agent: Agent, a: JsonNode, conversation: Long?): String {
        val held = held(agent, a, conversation)
        // The pattern is raw, so a pattern of spaces is searched for as spaces; only an empty one
        // is refused.
        val pattern = rawText(a, "pattern")?.takeIf { it.isNotEmpty() }
            ?: throw Refused("Say what to search for: pattern")
        // context_lines is clamped to between 0 and 20, default 0; max_results to between 1 and
        // 10000, default 200; case sensitive unless told otherwise.
        val request = SearchRequest(
            pattern = pattern,
            regex = bool(a, "regex") ?: false,
            path = text(a, "path"),
            glob = text(a, "glob"),
            caseSensitive = bool(a, "case_sensitive") ?: true,
            contextLines = long(a, "context_lines")?.toInt()?.coerceIn(0, 20) ?: 0,
            maxResults = long(a, "max_results")?.toInt()?.coerceIn(1, 10000) ?: 200,
        )
        // No path, or one naming the root, searches the workspace entry by entry.
        val result = if (!request.path.isNullOrBlank() && request.path!!.trim().trim('/', '.').isNotEmpty()) {
            // A path such as "src" searches there directly; a missing path, or "/", "." or "./",
            // which trim to nothing, goes to searchWorkspace.
            held.client.search(held.row.remoteSessionId, request)
        } else {
            searchWorkspace(held.client, held.row.remoteSessionId, request)
        }
        touch(held)
        return answer(
            mapOf(
                "matches" to result.matches.map { match ->
                    buildMap {
                        // line and column are put as the box reports them.
                        put("path", match.path)
                        put("line", match.line)
                        put("column", match.column)
                        put("text", match.text)
                        // Context lines appear only when there are some.
                        if (match.before.isNotEmpty()) put("before", match.before)
                        if (match.after.isNotEmpty()) put("after", match.after)
                    }
                },
                "truncated" to result.truncated,
            ),
        )
    }

    /**
     * Searches the workspace one top-level entry at a time, leaving hidden
     * ones out, until the request's most results are found.
     */
    private fun searchWorkspace(client: BoxClient, sessionId: String, request: SearchRequest): SearchResult {
        // The workspace root is listed to depth 1, hidden entries left out, with DEFAULT_LIST as
        // the limit; a truncated listing marks the whole result truncated.
        val top = client.files(sessionId, path = null, depth = 1, glob = null, includeHidden = false,
            limit = DEFAULT_LIST)
        val matches = mutableListOf<SearchMatch>()
        var truncated = top.truncated
        for (entry in top.entries) {
            // Entries whose last path segment starts with a dot are skipped, even if the listing
            // returned them.
            if (entry.path.substringAfterLast('/').startsWith(".")) continue
            // Only files and directories are searched; other types, such as links, are skipped.
            if (entry.type != "file" && entry.type != "directory") continue
            // Once enough matches are found, the rest are not searched and the result is marked
            // truncated.
            if (matches.size >= request.maxResults) { truncated = true; break }
            // Each entry gets only the remaining budget: with max_results 200 and 150 already
            // found, the next entry is asked for at most 50.
            val found = client.search(sessionId, request.copy(
                path = entry.path, maxResults = request.maxResults - matches.size))
            matches += found.matches
            if (found.truncated) truncated = true
        }
        return SearchResult(matches, truncated)
    }

    /**
     * Reads a page of the session's event log from a sequence number. The limit defaults to
     * DEFAULT_LOG and is clamped to between 1 and MOST_LOG; an empty types list means all types.
     */
    private fun log(agent: Agent, a: JsonNode, conversation: Long?): String {
        val held = held(agent, a, conversation)
        val page = held.client.logs(
            held.row.remoteSessionId,
            since = long(a, "since")?.coerceAtLeast(0) ?: 0,
            limit = (long(a, "limit")?.toInt() ?: DEFAULT_LOG).coerceIn(1, MOST_LOG),
            types = strings(a, "types")?.takeIf { it.isNotEmpty() }?.toSet(),
        )
        touch(held)
        // Each event's data is parsed as JSON before answering; data that does not parse throws
        // here and reaches the agent as an error from answering.
        return answer(
            mapOf(
                "events" to page.events.map { event ->
                    mapOf(
                        "seq" to event.seq,
                        "at" to event.at,
                        "type" to event.type,
                        // The payload is kept as a JSON string; handed on as JSON.
                        "data" to mapper.readTree(event.data),
                    )
                },
                "nextSeq" to page.nextSeq,
            ),
        )
    }

    /**
     * Takes a file, a directory or the whole workspace out of the session into
     * this conversation's store, under a key: a file as itself, anything else
     * as a .tar.gz.
     */
    private fun export(agent: Agent, a: JsonNode, conversation: Long?): String {
        // Sends a single file to exportFile and everything else to the store as an archive; the
        // store used is the calling conversation's.
        val held = held(agent, a, conversation)
        val session = held.conversation

        // A single file goes over as itself, not as an archive.
        val path = text(a, "path")
        // A path that trims to nothing, such as "/" or ".", skips the stat and goes straight to
        // the archive below, passed on as given.
        if (path != null && path.trim().trim('/', '.').isNotEmpty()) {
            val entry = held.client.stat(held.row.remoteSessionId, path)
            // Only a plain file goes as itself; a directory, or any other type, is archived.
            if (entry.type == "file") return exportFile(held, path, entry.size, text(a, "key"))
        }

        // No path exports the whole workspace.
        val key = text(a, "key") ?: "box.${held.row.id}.archive"
        // The store's largest binary value bounds the archive, and the box refuses a larger one
        // with its own exception, which is turned into a refusal.
        val bytes = try {
            held.client.exportArchive(held.row.remoteSessionId, path, store.mostBinaryBytes())
        } catch (tooLarge: BoxArchiveTooLargeException) {
            throw Refused(tooLarge.message ?: "The archive is too large to keep")
        }
        touch(held)
        // The archive is stored as a JSON string of its Base64 text and marked binary; without a
        // key it goes under box.<session>.archive, replacing what was there.
        val stored = store.put(
            session,
            key,
            mapper.writeValueAsString(Base64.getEncoder().encodeToString(bytes)),
            kind = StoredKind(ARCHIVE_TYPE, binary = true),
        )
        // put answers null on success and a reason otherwise, which is passed on.
        if (stored != null) throw Refused("The archive could not be kept: $stored")
        return answer(
            mapOf(
                "key" to key,
                "bytes" to bytes.size,
                "contentType" to ARCHIVE_TYPE,
                "note" to "A .tar.gz of ${path ?: "the workspace"}. Hand the key to a tool that takes a file, or to ${IMPORT}.",
            ),
        )
    }

    /**
     * Stores one file under a key with its detected type, as text when it reads as text and as
     * Base64 otherwise.
     */
    private fun exportFile(held: Held, path: String, size: Long?, asked: String?): String {
        val cap = store.mostBinaryBytes()
        // Refused on the size the box reported, before reading the file.
        if (size != null && size > cap) throw exportFileTooLarge(path, cap, size)
        // An oversized file is refused on the box's reported size before this read; when no size
        // was reported, it is read and checked below.
        val file = held.client.read(held.row.remoteSessionId, path, null, null)
        touch(held)
        // Checked again on the bytes actually read, as the reported size may be missing or differ.
        if (file.bytes.size > cap) throw exportFileTooLarge(path, cap, file.bytes.size.toLong())
        // A trailing slash is dropped before taking the last segment: "out/report.pdf" gives
        // "report.pdf".
        val name = path.trimEnd('/').substringAfterLast('/')
        // Only the made-up key is cut to MOST_KEY characters; a key the caller asked for is used
        // as given.
        val key = asked ?: "box.${held.row.id}.$name".take(MOST_KEY)
        // The type is sniffed from both the bytes and the name.
        val sniffed = StoredTypes.typeOf(file.bytes, name)
        // Text only when its type allows it and its bytes read as text.
        val asText = (sniffed == null || StoredTypes.isText(sniffed)) && StoredTypes.readsAsText(file.bytes)
        // A sniffed type wins, e.g. an image type for picture bytes; unsniffed bytes that read as
        // text become text/plain; the rest application/octet-stream.
        val kind = when {
            sniffed != null -> sniffed
            asText -> "text/plain"
            else -> "application/octet-stream"
        }
        // Text is stored as a string; anything else as Base64, matching the binary flag on the
        // stored kind.
        val value = if (asText) String(file.bytes) else Base64.getEncoder().encodeToString(file.bytes)
        val stored = store.put(held.conversation, key, mapper.writeValueAsString(value), StoredKind(kind, binary = !asText))
        // A failed put is refused with the store's reason.
        if (stored != null) throw Refused("$path could not be kept: $stored")
        return answer(
            mapOf(
                "key" to key,
                "bytes" to file.bytes.size,
                "contentType" to kind,
                "note" to "$path as itself, not an archive. Hand the key to a tool that takes a file" +
                    (if (kind.startsWith("image/")) ", or to ${AgentTools.VIEW_TOOL.name} to look at it." else "."),
            ),
        )
    }

    /**
     * Both sizes are given in whole KiB, rounded down: 1536 bytes reads as 1 KB.
     */
    private fun exportFileTooLarge(path: String, cap: Long, size: Long): Refused =
        Refused("$path is ${kilobytes(size)} KB, more than ${kilobytes(cap)} KB, which is the most a " +
            "value in this conversation's store holds, so it was not kept")

    /** KiB, as a size limit is said. */
    private fun kilobytes(bytes: Long): Long = bytes / 1024

    /** Unpacks an archive held in the store - a .zip, .tar or .tar.gz - into the session. */
    private fun import(agent: Agent, a: JsonNode, conversation: Long?): String {
        // Unpacks an archive stored in the calling conversation into the session, turning a zip
        // into a tar first.
        val held = held(agent, a, conversation)
        val session = held.conversation
        val key = text(a, "key") ?: throw Refused("Say which key holds the archive")
        // A missing key is refused with the store's own message, which may say more than the
        // fallback text given.
        if (!store.has(session, key)) {
            throw Refused(store.nothingUnder(session, key, "This conversation holds nothing under $key"))
        }
        // Only a binary value can hold an archive.
        val kind = store.kindOf(session, key)
        // A value with no kind is let through; only a value known to be text is refused here.
        if (kind != null && !kind.binary) throw Refused("$key holds text, not an archive")
        // Values whose bytes cannot be obtained are refused.
        val bytes = store.content(session, key)?.bytes()
            ?: throw Refused("$key does not hold the bytes of a file")
        val into = text(a, "path")
        // A zip is turned into a tar before it is sent.
        val zipped = BoxArchives.isZip(bytes)
        // Only zip is detected and converted; any other bytes are sent unchanged and reported as
        // tar, leaving the box to read them.
        val tar = if (zipped) BoxArchives.zipToTar(bytes) else bytes
        held.client.importArchive(held.row.remoteSessionId, into, tar)
        touch(held)
        // bytes reports the stored archive's size, not the size of the tar sent.
        return answer(
            mapOf(
                "key" to key,
                "format" to (if (zipped) "zip" else "tar"),
                "bytes" to bytes.size,
                "unpackedInto" to (into ?: "the workspace root"),
            ),
        )
    }

    /**
     * Puts a saved artifact of this workspace into the session: unpacked when
     * asked to, written as one file otherwise.
     */
    private fun fetchArtifact(agent: Agent, a: JsonNode, conversation: Long?): String {
        // Writes a saved artifact of the agent's workspace into the session as one file, or
        // unpacks it when unpack is true.
        val held = held(agent, a, conversation)
        // The artifact may be named by a string or a number; either way it ends up as text matched
        // below.
        val named = text(a, "artifact") ?: long(a, "artifact")?.toString()
            ?: throw Refused("Say which artifact: its number, as save_artifact answered or its link ends")
        // A link to it is as good as its number.
        val id = ARTIFACT_NUMBER.find(named.trim().trimEnd('/'))?.groupValues?.get(1)?.toLongOrNull()
            ?: throw Refused("$named is not an artifact number or link")
        // One workspace's artifact has nothing to do with another's.
        val artifact = artifacts.findByIdOrNull(id)
            ?.takeIf { it.workspaceId == agent.workspaceId }
            ?: throw Refused("This workspace has no artifact $id")
        // The whole artifact is read into memory from its stored location, before the unpack
        // choice.
        val bytes = attachments.open(artifact.location).use { it.readAllBytes() }
        // Only an explicit true unpacks; missing, false or unreadable means a plain write.
        if (bool(a, "unpack") == true) {
            val zipped = BoxArchives.isZip(bytes)
            val into = text(a, "path")
            val tar = if (zipped) BoxArchives.zipToTar(bytes) else bytes
            held.client.importArchive(held.row.remoteSessionId, into, tar)
            touch(held)
            return answer(mapOf("artifact" to id, "name" to artifact.name,
                "format" to (if (zipped) "zip" else "tar"), "bytes" to bytes.size,
                "unpackedInto" to (into ?: "the workspace root")))
        }
        // Without a path, the file is written under the artifact's own name, relative to the
        // workspace root.
        val path = text(a, "path") ?: artifact.name
        // Kept for undoing like any other write.
        val before = snapshot(held, path)
        // Written with no mode; the mode recorded for redo is the one the file had before, if any.
        val file = held.client.write(held.row.remoteSessionId, path, bytes, mode = null)
        val kept = kept(held, file.path, before, bytes, before?.mode)
        touch(held)
        return answer(mapOf("artifact" to id, "name" to artifact.name,
            "path" to file.path, "size" to file.size) + kept)
    }

    /**
     * The workspace secrets and values a call names, as environment variables,
     * and the secrets' values by id.
     */
    private fun handed(agent: Agent, a: JsonNode): Handed {
        // Blank names are dropped; with nothing left, no variable lookup is made and nothing is
        // handed in.
        val names = strings(a, "secrets").orEmpty().filter(String::isNotBlank)
        val plain = strings(a, "values").orEmpty().filter(String::isNotBlank)
        if (names.isEmpty() && plain.isEmpty()) return Handed(emptyMap(), emptyMap())
        val resolved = try {
            // A refusal from the variable tools keeps its message but becomes this class's
            // Refused, so answering reports it the usual way.
            variableTools.secrets(agent, names) to variableTools.values(agent, plain)
        } catch (refused: VariableTools.Refused) {
            throw Refused(refused.message.orEmpty())
        }
        // Any secret or value with no value set is refused by name before anything is sent to a
        // box.
        val (fetched, values) = resolved
        (fetched + values).filter { it.value == null }.let { unset ->
            if (unset.isNotEmpty()) throw Refused("No value is set for " + unset.joinToString(", ") { it.name })
        }
        // Named exactly as they were set, and upper-cased too when that does
        // not shadow another name.
        val named = values.associate { it.name to it.value.orEmpty() } +
            fetched.associate { it.name to it.value.orEmpty() }
        // When a value and a secret share a name, the secret's value is the one set, as it is
        // added last. The secrets are also returned by id, which is what masking takes.
        return Handed(
            env = withUpperCase(named),
            secrets = fetched.associate { it.id to it.value.orEmpty() },
        )
    }

    /**
     * Each named value under its upper-cased name too, unless that name is
     * already taken, is not an environment name, or two names upper-case to it.
     */
    private fun withUpperCase(named: Map<String, String>): Map<String, String> {
        // Example: names db_url and PATH give DB_URL as well, while PATH is left alone as it is
        // already taken; names starting with a digit are not added upper-cased.
        val upper = named.entries
            .map { it.key.uppercase() to it.value }
            .filter { (environmentName, _) ->
                environmentName !in named && ENVIRONMENT_NAME.matches(environmentName)
            }
            .groupBy({ it.first }, { it.second })
        // Two names that upper-case to the same name, such as token and Token, add neither, as it
        // would be unclear which value it holds.
        val added = upper.filterValues { it.size == 1 }.mapValues { it.value.single() }
        // The original names are always kept; only new names are added.
        return named + added
    }

    /** The session a call is about, held under this conversation and usable by this agent. */
    private fun held(agent: Agent, a: JsonNode, conversation: Long?): Held {
        // The session number must belong to this conversation or to one related to it through
        // family; any other row is answered as not there.
        val session = conversation
            ?: throw Refused("This call has no conversation, so it has no box sessions")
        val id = long(a, "session") ?: throw Refused("Say which session: the number orkbox_open answered with")
        val row = sessions.findByIdOrNull(id)
            ?.takeIf { it.llmSessionId == session || it.llmSessionId in family.of(session) }
            ?: throw Refused("This conversation has no box session $id. orkbox_sessions lists the ones it has.")
        // The client comes from clientFor, which may still refuse even though the row belongs
        // here.
        return Held(row, clientFor(agent, row), session)
    }

    private fun clientFor(agent: Agent, row: BoxSession): BoxClient {
        // The box is looked up from the row's reference, so a box removed from the configuration
        // makes its sessions unusable.
        val box = boxes.byId(row.boxRef)
            ?: throw Refused("Box ${row.boxName} is no longer configured")
        // Permission is checked against the agent that opened the session as well as the caller,
        // so a session opened by another agent is not automatically usable.
        if (!boxes.mayUseSession(agent, box, row.agentId)) {
            throw Refused("You may no longer use box ${row.boxName}")
        }
        return boxes.client(box)
    }

    /** Marks the session used and records its log. */
    private fun touch(held: Held) {
        // Every successful tool call on a session ends here, saving the row's last use and
        // recording the box's log for it.
        held.row.lastUsedAt = OffsetDateTime.now()
        sessions.save(held.row)
        sessionLog.recordQuietly(held.row, held.client)
    }

    /**
     * Remembers what the box last said about the session; a status that is
     * not open closes it here and forgets its edit history.
     */
    private fun remember(row: BoxSession, status: String) {
        // Any status outside OPEN_STATUSES closes the row, keeping an earlier closedAt, and drops
        // the session's edit history.
        row.status = status
        if (status !in OPEN_STATUSES && row.closedAt == null) row.closedAt = OffsetDateTime.now()
        if (status !in OPEN_STATUSES) history.forget(row)
        row.lastUsedAt = OffsetDateTime.now()
        sessions.save(row)
    }

    /**
     * A session as the conversation is told about it: as kept here, and as the
     * box says it is now when it answered.
     */
    private fun described(row: BoxSession, live: SessionDto?): Map<String, Any?> =
        buildMap {
            // The row's own fields come first; the live ones are added only when the box answered.
            put("session", row.id)
            put("box", row.boxName)
            put("openedBy", row.agentName)
            // The live status wins over the stored one when there is one.
            put("status", live?.status ?: row.status)
            if (live != null) {
                put("runtime", live.runtime)
                live.image?.let { put("image", it) }
                live.workdir?.let { put("workdir", it) }
                put("network", live.network)
                put("expiresAt", live.expiresAt)
                put("idleTimeoutSeconds", live.idleTimeoutSeconds)
                live.failure?.let { put("failure", it) }
                put("commandsRun", live.executions.total)
                put("commandsRunning", live.executions.running)
            }
            put("openedAt", row.createdAt.toString())
            // The watch link is always included, even for closed sessions.
            put("url", linkOf(row))
        }

    /** The page a person watches a session on. */
    private fun linkOf(row: BoxSession): String {
        // An empty base address falls back to a fixed local one.
        val base = address.base().ifEmpty { "http://localhost:5173" }
        // Example: workspace 3, conversation 17 and box session 5 give
        // <base>/workspace/3/sessions/17?box=5.
        return "$base/workspace/${row.workspaceId}/sessions/${row.llmSessionId}?box=${row.id}"
    }

    /**
     * Turns an execution into the answer map; optional fields are put only when the box gave them.
     */
    private fun executed(row: BoxSession, execution: ExecutionDto): Map<String, Any?> =
        buildMap {
            put("session", row.id)
            put("execution", execution.id)
            put("status", execution.status)
            execution.exitCode?.let { put("exitCode", it) }
            execution.signal?.let { put("signal", it) }
            execution.durationMs?.let { put("durationMs", it) }
            put("cwd", execution.cwd)
            execution.stdout?.let { put("stdout", it) }
            execution.stderr?.let { put("stderr", it) }
            put("stdoutBytes", execution.stdoutBytes)
            put("stderrBytes", execution.stderrBytes)
            // Only an explicit true adds the note; null and false both leave it out.
            if (execution.truncated == true) put(
                "truncated",
                "The output was longer than you are handed at once, so its middle was cut and a " +
                    "line says how much. Read all of it with ${OUTPUT}.",
            )
            // A running or timed-out command gets a note on what to do next; other statuses get
            // none.
            if (execution.status == "running") {
                put(
                    "note",
                    "Still running. Call ${EXECUTION} with wait_seconds to wait for it, $OUTPUT to read " +
                        "what it has printed so far, or $SIGNAL to stop it.",
                )
            } else if (execution.status == "timed_out") {
                put("note", "It ran past its timeout and was stopped. Give timeout_seconds to allow longer.")
            }
        }

    /**
     * Size, mode, modification time and link target are each put only when present.
     */
    private fun entry(file: FileEntry): Map<String, Any?> =
        buildMap {
            put("path", file.path)
            put("type", file.type)
            file.size?.let { put("size", it) }
            file.mode?.let { put("mode", it) }
            file.modifiedAt?.let { put("modifiedAt", it) }
            file.target?.let { put("target", it) }
        }

    /**
     * The execution id is passed to the box as given, after trimming.
     */
    private fun executionOf(a: JsonNode): String =
        text(a, "execution") ?: throw Refused("Say which execution: the id orkbox_exec answered with")

    /**
     * An argument that should be JSON, given as itself or as a string holding
     * it; null when it is missing, null or unreadable.
     */
    private fun topLevel(root: JsonNode, name: String): JsonNode? {
        // path returns a missing node, not null, for an absent key, so both missing and JSON null
        // are checked.
        val node = root.path(name)
        return when {
            node.isMissingNode || node.isNull -> null
            // A string is parsed as JSON: "[1,2]" gives an array, while unreadable text gives null
            // rather than an error.
            node.isString -> runCatching { mapper.readTree(node.stringValue()) }.getOrNull()
            else -> node
        }
    }

    /** An argument as text, untrimmed; numbers and booleans as written. */
    private fun rawText(a: JsonNode, name: String): String? {
        // Objects, arrays, nulls and missing keys give null, not their JSON text.
        val node = a.path(name)
        return when {
            node.isString -> node.stringValue()
            // Numbers and booleans become their written form: 42 gives "42", true gives "true".
            node.isNumber || node.isBoolean -> node.toString()
            else -> null
        }
    }

    /**
     * Whitespace-only text counts as missing: "  " gives null.
     */
    private fun text(a: JsonNode, name: String): String? =
        rawText(a, name)?.trim()?.ifEmpty { null }

    /**
     * Accepts a number or a numeric string, truncating fractions.
     */
    private fun long(a: JsonNode, name: String): Long? {
        val node = a.path(name)
        return when {
            // A JSON number with a fraction is truncated: 7.9 gives 7.
            node.isNumber -> node.asLong()
            // A string is read as a decimal: "12.9" gives 12, "1e3" gives 1000, "abc" gives null.
            node.isString -> node.stringValue().trim().toDoubleOrNull()?.toLong()
            else -> null
        }
    }

    /**
     * Accepts a JSON boolean, or the string true or false in any case with spaces around it.
     */
    private fun bool(a: JsonNode, name: String): Boolean? {
        val node = a.path(name)
        return when {
            node.isBoolean -> node.asBoolean()
            // " True " gives true, while "yes" or "1" give null, so the caller's default applies.
            node.isString -> node.stringValue().trim().lowercase().toBooleanStrictOrNull()
            else -> null
        }
    }

    /**
     * A list argument: a JSON array, a string holding one, or a
     * comma-separated string.
     */
    private fun strings(a: JsonNode, name: String): List<String>? {
        // Accepts a JSON array, a string holding one, or a comma-separated string.
        val node = a.path(name)
        // A string that is not a JSON array is split on commas.
        if (node.isString && !node.stringValue().trim().startsWith("[")) {
            // "a, b,,c" gives [a, b, c]; a string starting with "[" is instead read as JSON below.
            return node.stringValue().split(',').map(String::trim).filter(String::isNotEmpty)
        }
        // Anything that is not an array once read, such as a number or an object, gives null.
        val array = topLevel(a, name)?.takeIf { it.isArray } ?: return null
        // Strings are taken as they are, numbers as written, and other items dropped: ["x", 2,
        // true] gives [x, 2].
        return array.values().mapNotNull {
            when {
                it.isString -> it.stringValue()
                it.isNumber -> it.toString()
                else -> null
            }
        }
    }

    /**
     * Accepts an object or a string holding one; non-string values become their JSON text, so
     * {"n": 5} gives n = "5".
     */
    private fun stringMap(a: JsonNode, name: String): Map<String, String>? {
        val node = topLevel(a, name)?.takeIf { it.isObject } ?: return null
        return node.properties().associate { (key, value) ->
            key to if (value.isString) value.stringValue() else value.toString()
        }
    }

    /**
     * Every answer, success or error, is serialised with the one shared mapper.
     */
    private fun answer(value: Any): String = mapper.writeValueAsString(value)

    /**
     * The code key is put only when a code is given, so generic failures carry just the error
     * text.
     */
    private fun refuse(message: String?, code: String? = null): String =
        answer(buildMap {
            put("error", message ?: "That could not be done")
            if (code != null) put("code", code)
        })

    /**
     * conversation is the calling conversation, which may differ from row.llmSessionId when the
     * row belongs to a related conversation.
     */
    private class Held(val row: BoxSession, val client: BoxClient, val conversation: Long)

    /** The environment a call hands in, and the secrets' values by id, for masking. */
    private class Handed(val env: Map<String, String>, val secrets: Map<Long, String>)

    /**
     * A file as it stood before a change: the bytes undoing puts back, or null
     * when it did not exist, and its mode.
     */
    private class Snapshot(val bytes: ByteArray?, val mode: String?)

    /** A call this server refuses to make, with the reason handed to the agent. */
    class Refused(override val message: String, val code: String? = null) : RuntimeException(message)

    /**
     * Holds the tool names, limits and parameter helpers shared by all instances, and builds SPECS
     * and NAMES once.
     */
    companion object {
        // Shared by all instances; used for the two warnings in answering.
        private val log = LoggerFactory.getLogger(BoxTools::class.java)

        /**
         * Key prefixes of conversations whose page shows a box session's link
         * on the call's own line.
         */
        val PAGES_DRAWING_CALLS = setOf("chat", "task")

        // Tool names are matched exactly, case and all, against these constants in answering.
        const val LIST = "orkbox_list"
        const val OPEN = "orkbox_open"
        const val SESSIONS = "orkbox_sessions"
        const val CLOSE = "orkbox_close"
        const val EXTEND = "orkbox_extend"
        const val EXEC = "orkbox_exec"
        const val EXECUTION = "orkbox_execution"
        const val OUTPUT = "orkbox_output"
        const val STDIN = "orkbox_stdin"
        const val SIGNAL = "orkbox_signal"
        const val FILES = "orkbox_files"
        const val READ = "orkbox_read"
        const val WRITE = "orkbox_write"
        const val EDIT = "orkbox_edit"
        const val STAT = "orkbox_stat"
        const val DELETE = "orkbox_delete"
        const val MOVE = "orkbox_move"
        const val SEARCH = "orkbox_search"
        const val LOG = "orkbox_log"
        const val EXPORT = "orkbox_export"
        const val IMPORT = "orkbox_import"

        /** The longest key an exported file is kept under when none is asked for. */
        private const val MOST_KEY = 200

        const val FETCH_ARTIFACT = "orkbox_fetch_artifact"
        const val EXPOSE = "orkbox_expose"
        const val PORTS = "orkbox_ports"

        /** An artifact's number as a call names it - or its link, which ends in the number. */
        private val ARTIFACT_NUMBER = Regex("(\\d+)$")

        const val UNDO = "orkbox_undo"
        const val REDO = "orkbox_redo"

        /** The box's code for a path that is not there. */
        private const val FILE_NOT_FOUND = "file_not_found"

        /** Modes are octal digits; anything else must not reach a file. */
        private val MODE = Regex("[0-7]{3,4}")

        /** The longest a call waits for a command, in seconds. */
        const val MOST_WAIT_SECONDS = 3600L
        // DEFAULT_LIST also bounds the top-level listing used by searchWorkspace.
        const val DEFAULT_LIST = 1000
        const val MOST_LIST = 10000
        // Bounds on log pages: 200 events by default, at most 2000.
        const val DEFAULT_LOG = 200
        const val MOST_LOG = 2000

        // The content type recorded for exported archives; import reads archives by their bytes,
        // not by this type.
        const val ARCHIVE_TYPE = "application/gzip"

        /** A conventional name somebody's shell can look up. */
        private val ENVIRONMENT_NAME = Regex("[A-Z_][A-Z0-9_]*")

        /** The tools that only read, marked read-only. */
        private val READING = setOf(
            LIST, SESSIONS, EXECUTION, OUTPUT, FILES, READ, STAT, SEARCH, LOG, PORTS,
        )

        // Parameters declared with an integer schema; long() also accepts numeric strings for
        // them.
        private fun number(name: String, description: String, required: Boolean = false) =
            ToolParameterSpec(name, description, required, mapOf("type" to "integer"))

        // Boolean parameters; bool() also accepts "true" or "false" strings.
        private fun flag(name: String, description: String) =
            ToolParameterSpec(name, description, required = false, schema = mapOf("type" to "boolean"))

        // No schema is passed, so the spec's own default applies.
        private fun text(name: String, description: String, required: Boolean = false) =
            ToolParameterSpec(name, description, required)

        // Declared as a string array, though strings() also takes a string holding one or a
        // comma-separated list.
        private fun names(name: String, description: String) =
            ToolParameterSpec(
                name,
                description,
                required = false,
                schema = mapOf("type" to "array", "items" to mapOf("type" to "string")),
            )

        // Declared as an object of strings; stringMap turns non-string values into their JSON
        // text.
        private fun pairs(name: String, description: String) =
            ToolParameterSpec(
                name,
                description,
                required = false,
                schema = mapOf("type" to "object", "additionalProperties" to mapOf("type" to "string")),
            )

        /** Parameters several tools share, described once. */
        private val SESSION = number("session", "The session number ${BoxTools.OPEN} answered with.", required = true)
        // The upper-cased second name this promises is added by withUpperCase, and only when
        // nothing else takes it.
        private val SECRETS = names(
            "secrets",
            "Workspace secrets to set as environment variables, by name from variable_list. Each is set under its name exactly as listed and upper-cased too: github_token is \$github_token and \$GITHUB_TOKEN. You never see its value, and output that prints it shows ***. Never paste a secret into a command.",
        )
        private val VALUES = names(
            "values",
            "Plain workspace variables to set as environment variables, by name from variable_list, under the name as listed and upper-cased too.",
        )
        // Shared by the tools that act on one execution, always required.
        private val EXECUTION_ID = text("execution", "The execution id ${BoxTools.EXEC} answered with.", required = true)

        /** Every tool, with its parameters; the reading ones marked read-only. */
        val SPECS = buildList<ToolSpec> {
            // Tools are offered in the order added here; after building, each tool named in
            // READING is copied with readOnly set.
            add(
                ToolSpec(
                    name = LIST,
                    description = "Lists the boxes you may use - sandboxes where you can open a session with its own workspace and run commands - with what each offers: its runtimes, their operating system and shell, default image and limits, and freeSessions - how many more sessions may work on it now. Only sessions running a command count; with none free, $OPEN and a command in an idle session are refused until one finishes. Call it first to choose where to open a session.",
                ),
            )
            // Every parameter listed here is one that open reads.
            add(
                ToolSpec(
                    name = OPEN,
                    description = "Opens a session on a box: an empty workspace directory of your own, or a clone of a git repository, where you can run commands and work with files. Answers with the session number every other box tool takes. Close it with $CLOSE when done; it also stops by itself when it expires or goes idle_timeout_seconds with no command - and waiting for a person counts as idle, so before you hand over for something that may take a while (trying an exposed port, answering you), give a longer idle_timeout_seconds here or raise it with $EXTEND. The answer says the timeout. To read or search more than a handful of a repository's files, clone it here with git_url and use $SEARCH and $READ rather than fetching files one at a time from a code-hosting service: one clone answers every later search at once.",
                    parameters = listOf(
                        text("box", "Which box, by name from ${BoxTools.LIST}. May be left out when you may use only one."),
                        text("runtime", "docker or local, where the box offers both; its default otherwise."),
                        text("image", "The container image, for the docker runtime; the box's default otherwise."),
                        text("git_url", "A repository to clone into the workspace."),
                        text("git_ref", "The branch, tag or commit to check out; the remote's default otherwise."),
                        number("git_depth", "A shallow clone of this many commits; the full history otherwise."),
                        names("caches", "Shared dependency caches to mount, such as maven, gradle or npm (docker only)."),
                        text("network", "full or none (docker only)."),
                        pairs("variables", "Environment variables set for every command in the session, as name: value."),
                        SECRETS,
                        VALUES,
                        number("ttl_seconds", "How long the session may live; the box's default otherwise."),
                        number(
                            "idle_timeout_seconds",
                            "How long it may go with no command before its box stops it - waiting for a person to try something or answer you counts as idle. The administrator's default otherwise.",
                        ),
                        pairs("labels", "Labels to put on the session, for your own bookkeeping."),
                    ),
                ),
            )
            // The port must be 1 to 65535 and the session running, as expose checks.
            add(
                ToolSpec(
                    name = EXPOSE,
                    description = "Asks to make a port of a running session reachable from outside it, so a person can open what you serve there - a dev server, a page. Nothing opens until a person allows it: they are asked in the conversation, with Allow and Reject, and can enable, disable or remove it on the session page at any time. You are told the outcome, with the URL, as a message; carry on or end your turn meanwhile. Start the server first, listening on 0.0.0.0 or 127.0.0.1 inside the session.",
                    parameters = listOf(
                        SESSION,
                        number("port", "The port your server listens on inside the session.", required = true),
                        text("why", "What it is for, in a sentence the person reads before deciding."),
                    ),
                ),
            )
            add(
                ToolSpec(
                    name = PORTS,
                    description = "Lists the ports asked to be exposed in a session and where each stands - pending, enabled (with the URL it answers at), disabled or refused.",
                    parameters = listOf(SESSION),
                ),
            )
            add(
                ToolSpec(
                    name = SESSIONS,
                    description = "Lists the box sessions opened in this conversation - by you, by the agent that asked you, or by the agents you asked; any of them can be used - with their state, runtime and when they expire.",
                    parameters = listOf(flag("include_closed", "Also list the ones that have stopped.")),
                ),
            )
            add(
                ToolSpec(
                    name = CLOSE,
                    description = "Closes a session: stops what is running and destroys its workspace and everything in it. Take anything you still need out first - $READ, or ${BoxTools.EXPORT} for many files.",
                    parameters = listOf(SESSION),
                ),
            )
            add(
                ToolSpec(
                    name = EXTEND,
                    description = "Changes how long a session lives from now (ttl_seconds), how long it may go with no command before it is stopped (idle_timeout_seconds), or both. Raise the idle timeout before handing over to a person for something that may take a while: waiting for them counts as idle, and any command also keeps a session alive.",
                    parameters = listOf(
                        SESSION,
                        number("ttl_seconds", "How long it may live from now."),
                        number("idle_timeout_seconds", "How long it may go with no command before it is stopped; waiting for a person counts as idle."),
                    ),
                ),
            )
            // The one-of-command-or-argv rule in the description is enforced by exec itself.
            add(
                ToolSpec(
                    name = EXEC,
                    description = "Runs one command in a session, in its workspace, and answers with the exit code and both output streams. A non-zero exit is an answer and not an error - read the code and the output. Waits for it to finish up to wait_seconds; a command still running then comes back with its execution id to follow with $EXECUTION or $OUTPUT. Long output is cut in the middle; $OUTPUT reads all of it.",
                    parameters = listOf(
                        SESSION,
                        text("command", "The command line, run through the runtime's shell, so pipes and && work."),
                        names("argv", "Or the program and its arguments, run without a shell."),
                        text("cwd", "The directory to run in, relative to the workspace root; the root otherwise."),
                        pairs("variables", "Environment variables set for this command only, as name: value."),
                        SECRETS,
                        VALUES,
                        text("stdin", "Text written to its standard input, which is then closed."),
                        flag("interactive", "Keep standard input open for ${BoxTools.STDIN}."),
                        number("timeout_seconds", "Stop it after this long; the installation's default otherwise."),
                        flag("wait", "false answers at once with the execution id and leaves it running. true by default."),
                        number("wait_seconds", "How long to wait for it before answering; the installation's default otherwise."),
                    ),
                ),
            )
            add(
                ToolSpec(
                    name = EXECUTION,
                    description = "The state of one execution - running, succeeded, failed, timed_out or killed - with its exit code and output. Give wait_seconds to wait for it to finish first.",
                    parameters = listOf(SESSION, EXECUTION_ID, number("wait_seconds", "Wait up to this long for it to finish.")),
                ),
            )
            // The limit stated here is clamped in output to the installation's output cap.
            add(
                ToolSpec(
                    name = OUTPUT,
                    description = "Reads an execution's output from a byte offset, whole rather than cut: to read what ${EXEC} cut short, or to follow a command that is still running.",
                    parameters = listOf(
                        SESSION,
                        EXECUTION_ID,
                        text("stream", "stdout, stderr or combined; combined by default."),
                        number("offset", "Where to start, in bytes; 0 by default. Pass the nextOffset you were given to read on."),
                        number("limit", "How many bytes at most."),
                    ),
                ),
            )
            add(
                ToolSpec(
                    name = STDIN,
                    description = "Writes text to the standard input of a command started with interactive true.",
                    parameters = listOf(
                        SESSION,
                        EXECUTION_ID,
                        text("text", "What to write; add a newline where the program reads lines.", required = true),
                        flag("close", "Close its standard input afterwards."),
                    ),
                ),
            )
            add(
                ToolSpec(
                    name = SIGNAL,
                    description = "Sends a signal to a running command: TERM to ask it to stop, KILL to force it, INT or HUP.",
                    parameters = listOf(SESSION, EXECUTION_ID, text("signal", "INT, TERM, KILL or HUP; TERM by default.")),
                ),
            )
            add(
                ToolSpec(
                    name = FILES,
                    description = "Lists a directory in a session's workspace, honouring .gitignore.",
                    parameters = listOf(
                        SESSION,
                        text("path", "The directory, relative to the workspace root; the root by default."),
                        number("depth", "How deep to go; 1 by default, unlimited with a glob."),
                        text("glob", "Only paths matching this, such as **/*.kt."),
                        flag("include_hidden", "Include hidden files."),
                        number("limit", "At most this many entries."),
                    ),
                ),
            )
            add(
                ToolSpec(
                    name = READ,
                    description = "Reads a text file from a session's workspace, whole or by line range.",
                    parameters = listOf(
                        SESSION,
                        text("path", "The file, relative to the workspace root.", required = true),
                        number("start_line", "The first line to read, from 1."),
                        number("end_line", "The last line to read."),
                    ),
                ),
            )
            add(
                ToolSpec(
                    name = WRITE,
                    description = "Writes a file in a session's workspace, creating it and its directories, replacing what was there. The content is given whole, or taken from one of this conversation's scratchpads by name - the way to move a draft into a box without copying it back through your reply. ${BoxTools.UNDO} takes a write back.",
                    parameters = listOf(
                        SESSION,
                        text("path", "The file, relative to the workspace root.", required = true),
                        text("content", "The whole new content. Leave it out when from_scratchpad is given."),
                        text("from_scratchpad", "The name of a scratchpad in this conversation whose content is written, instead of content."),
                        text("mode", "Its permissions in octal, such as 755."),
                    ),
                ),
            )
            // The schema names only the snake_case keys, but edit also reads camelCase and an
            // edits string holding JSON.
            add(
                ToolSpec(
                    name = EDIT,
                    description = "Edits a file in a session's workspace, all edits or none, applied in order. Each edit replaces exact text (old_text), a regular expression's matches (old_text with regex true; new_text may use \$1), or lines by number (start_line to end_line, as a read or a search numbered them; old_text is then an optional guard that those lines still hold it). Line numbers count in the file as the edits before left it, so give several line edits bottom-up. An old_text that is not found, or found more than once without replace_all, refuses the whole edit. ${BoxTools.UNDO} takes an edit back.",
                    parameters = listOf(
                        SESSION,
                        text("path", "The file, relative to the workspace root.", required = true),
                        ToolParameterSpec(
                            "edits",
                            "The replacements, applied in order.",
                            required = true,
                            schema = mapOf(
                                "type" to "array",
                                "items" to mapOf(
                                    "type" to "object",
                                    "properties" to mapOf(
                                        "old_text" to mapOf("type" to "string", "description" to "The exact text to replace, or the pattern with regex. Give old_text or start_line."),
                                        "new_text" to mapOf("type" to "string", "description" to "What to put there."),
                                        "replace_all" to mapOf("type" to "boolean", "description" to "Replace every occurrence."),
                                        "start_line" to mapOf("type" to "integer", "description" to "Replace lines by number instead, from this one (from 1). Give old_text or start_line."),
                                        "end_line" to mapOf("type" to "integer", "description" to "The last line replaced; start_line when left out."),
                                        "regex" to mapOf("type" to "boolean", "description" to "old_text is a regular expression, multiline: ^ and \$ match at line breaks."),
                                    ),
                                    "required" to listOf("new_text"),
                                ),
                            ),
                        ),
                    ),
                ),
            )
            add(
                ToolSpec(
                    name = STAT,
                    description = "Says whether a path exists in a session's workspace, and what it is: its type, size, mode and when it changed.",
                    parameters = listOf(SESSION, text("path", "The path, relative to the workspace root.", required = true)),
                ),
            )
            // What the description says of undo holds because delete records nothing in the edit
            // history.
            add(
                ToolSpec(
                    name = DELETE,
                    description = "Deletes a file or directory in a session's workspace. ${BoxTools.UNDO} cannot take a delete back.",
                    parameters = listOf(
                        SESSION,
                        text("path", "The path, relative to the workspace root.", required = true),
                        flag("recursive", "Needed for a directory that is not empty."),
                    ),
                ),
            )
            add(
                ToolSpec(
                    name = MOVE,
                    description = "Moves or renames a file or directory in a session's workspace. ${BoxTools.UNDO} cannot take a move back.",
                    parameters = listOf(
                        SESSION,
                        text("from", "Where it is.", required = true),
                        text("to", "Where it goes.", required = true),
                        flag("overwrite", "Replace what is already there."),
                    ),
                ),
            )
            // The description leaves out that steps is clamped to between 1 and 100.
            add(
                ToolSpec(
                    name = UNDO,
                    description = "Takes back the last changes ${BoxTools.EDIT} and ${BoxTools.WRITE} made in a session, newest first: each file goes back to what it held before, and a file a write created is removed. A file changed since by anything else - a command, ${BoxTools.MOVE} - is left as it is and that step refused. Deletes and moves cannot be taken back. Only a limited number of steps is kept, in memory: the history is lost when the session closes or the server restarts.",
                    parameters = listOf(SESSION, number("steps", "How many changes to take back; 1 by default.")),
                ),
            )
            add(
                ToolSpec(
                    name = REDO,
                    description = "Puts back changes ${BoxTools.UNDO} took back, the most recently undone first. A new edit or write ends what can be redone.",
                    parameters = listOf(SESSION, number("steps", "How many changes to put back; 1 by default.")),
                ),
            )
            add(
                ToolSpec(
                    name = SEARCH,
                    description = "Searches the files in a session's workspace for text, like grep, and answers with each match's file, line and column.",
                    parameters = listOf(
                        SESSION,
                        text("pattern", "What to find.", required = true),
                        flag("regex", "Read pattern as a regular expression."),
                        text("path", "Only under this directory."),
                        text("glob", "Only files matching this, such as **/*.kt."),
                        flag("case_sensitive", "true by default."),
                        number("context_lines", "Lines of context around each match, up to 20."),
                        number("max_results", "At most this many matches; 200 by default."),
                    ),
                ),
            )
            add(
                ToolSpec(
                    name = LOG,
                    description = "Reads a session's event log: what started and finished, files written, commands run and how they ended.",
                    parameters = listOf(
                        SESSION,
                        number("since", "Only events after this sequence number; pass the nextSeq you were given to read on."),
                        names("types", "Only these event types, such as execution.finished; execution.output only when named."),
                        number("limit", "At most this many events."),
                    ),
                ),
            )
            add(
                ToolSpec(
                    name = EXPORT,
                    description = "Takes a file or a directory out of a session's workspace into this conversation's store, under a key any tool that takes a file can be handed. One file goes as itself, with its type - a picture to look at with ${AgentTools.VIEW_TOOL.name}, a PDF to attach or upload; a directory, or the whole workspace, goes as a .tar.gz.",
                    parameters = listOf(
                        SESSION,
                        text("path", "What to take, relative to the workspace root: a file, or a directory; the whole workspace by default."),
                        text("key", "The key to keep it under; one is made up otherwise."),
                    ),
                ),
            )
            // The format is told by the bytes, as the description says: only a zip is converted,
            // all else is sent as tar.
            add(
                ToolSpec(
                    name = IMPORT,
                    description = "Unpacks an archive held in this conversation's store - a .zip, .tar or .tar.gz, told apart by its contents rather than its name - into a session's workspace, keeping its folders. This is how a file you saved, were sent or exported (an artifact, an attachment, ${BoxTools.EXPORT}) gets into a box: the box cannot reach this server or its links, so do not try to download it from inside the box. Files already at those paths are overwritten. Answers with the format it read and where it unpacked.",
                    parameters = listOf(
                        SESSION,
                        text("key", "The store key the archive is held under, such as artifact.18 or the key ${BoxTools.EXPORT} answered with.", required = true),
                        text("path", "The directory in the workspace to unpack into, created if missing; the workspace root by default."),
                    ),
                ),
            )
            // The artifact is looked up only within the caller's workspace, so a number from
            // another workspace is refused.
            add(
                ToolSpec(
                    name = FETCH_ARTIFACT,
                    description = "Puts a saved artifact - a file save_artifact kept, or one somebody saved in this workspace - into a session's workspace. This is how an artifact gets into a box: the box cannot reach this server or its links, so do not try to download it from inside. Written as one file, or unpacked with unpack when it is a .zip, .tar or .tar.gz. ${BoxTools.UNDO} takes a written file back.",
                    parameters = listOf(
                        SESSION,
                        text("artifact", "The artifact's number, or its link, which ends in that number.", required = true),
                        text("path", "Where it goes: the file to write, the artifact's own name by default; with unpack, the directory to unpack into, the workspace root by default."),
                        flag("unpack", "Unpack it as an archive instead of writing it as one file."),
                    ),
                ),
            )
        }.map { spec -> if (spec.name in READING) spec.copy(readOnly = true) else spec }

        /** The names of all the tools above. */
        val NAMES: Set<String> =
            SPECS.map(ToolSpec::name).toSet()
    }
}
