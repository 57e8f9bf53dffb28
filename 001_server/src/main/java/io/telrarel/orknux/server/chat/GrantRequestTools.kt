/*
 * Lets an agent in a conversation see what it could still be given and file a request for it,
 * which a person then accepts or refuses. Both tool calls go through run, which reloads the agent
 * and turns any Refused thrown along the way into a JSON error for the agent. grantables builds
 * the catalogue fresh from the repositories on every call, so asked, accept and notGrantable each
 * judge a name against what the agent holds at that moment. A request lives as an interaction in
 * the session until accept or refuse is called with it; either one posts the answer to the session
 * inbox and writes an audit entry.
 */
package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.connection.McpServerService
import io.telrarel.orknux.connector.connection.WorkspaceConnectionService
import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.agent.AgentNotFoundException
import io.telrarel.orknux.server.agent.AgentRepository
import io.telrarel.orknux.server.agent.AgentToolRepository
import io.telrarel.orknux.server.box.Boxes
import io.telrarel.orknux.server.embedded.HttpToolPolicy
import io.telrarel.orknux.server.interaction.InteractionItem
import io.telrarel.orknux.server.interaction.InteractionItems
import io.telrarel.orknux.server.interaction.InteractionOption
import io.telrarel.orknux.server.interaction.InteractionOptions
import io.telrarel.orknux.server.interaction.InteractionRequest
import io.telrarel.orknux.server.interaction.InteractionRequestRepository
import io.telrarel.orknux.server.interaction.Interactions
import io.telrarel.orknux.server.llm.LlmSessionRecorder
import io.telrarel.orknux.server.llm.SessionEventKind
import io.telrarel.orknux.server.llm.SessionFrames
import io.telrarel.orknux.server.llm.SessionInbox
import io.telrarel.orknux.server.plugin.PluginDeclarations
import io.telrarel.orknux.server.plugin.PluginRepository
import io.telrarel.orknux.server.revision.ComponentRevisionRecorder
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import java.time.OffsetDateTime
import org.springframework.beans.factory.ObjectProvider
import org.springframework.data.domain.Pageable
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * Lets an agent in a conversation list the tools it could be given and ask a person for them.
 *
 * [LIST] says what could be given, [ASK] files the request as an interaction in the
 * conversation. The person accepts or refuses; [accept] writes the grant to the agent and
 * [refuse] records the refusal, and either way the agent is told through the session inbox.
 */
@Service
class GrantRequestTools(
    private val agents: AgentRepository,
    private val workspaceTools: AgentToolRepository,
    private val plugins: PluginRepository,
    private val declarations: PluginDeclarations,
    private val mcpServers: McpServerService,
    private val connections: WorkspaceConnectionService,
    private val boxes: Boxes,
    private val summaries: BuiltInToolSummaries,
    private val httpPolicy: HttpToolPolicy,
    private val requests: InteractionRequestRepository,
    private val revisions: ComponentRevisionRecorder,
    private val inbox: SessionInbox,
    private val auditRecorder: WorkspaceAuditRecorder,
    private val mapper: ObjectMapper,
    private val recorder: LlmSessionRecorder,
    private val builtIns: BuiltInTools,
    private val interactions: ObjectProvider<Interactions>,
    private val frames: SessionFrames,
    private val offerings: ObjectProvider<AgentTools>,
) {
    /**
     * The label is the kind text the agent sees in the list and the person sees on each item of a
     * request.
     */
    enum class Kind(val label: String) {
        BUILT_IN("built-in tool"),
        WORKSPACE_TOOL("workspace tool"),
        PLUGIN_TOOL("plugin tool"),
        MCP_SERVER("MCP server"),
        ORKNUX("Orknux access"),
        CONNECTION("connection"),
        BOX("box"),
    }

    /** One thing an agent could be given, with its kind and a one-line description. */
    data class Grantable(
        val name: String,
        val kind: Kind,
        val description: String?,
        /** Set when the grant is a workspace connection. */
        val connectionId: Long? = null,
        /** Set when the grant is a box label. */
        val boxLabel: String? = null,
    )

    /** Built-in tool summaries by name, read once on first use. */
    private val summaryByName: Map<String, String> by lazy { summaries.summaries() }

    /** Whether an agent is offered these tools at all: it may ask for tools (in a chat or a task alike). */
    fun offered(agent: Agent, session: Long? = null): Boolean = agent.mayAskForTools

    /**
     * Only these two tool names are answered here; run refuses any other name it is given.
     */
    fun handles(name: String): Boolean = name == LIST || name == ASK

    /**
     * Everything the agent could be given and does not hold: switched-off and reaching built-in
     * tools, workspace and plugin tools, MCP servers, Orknux access, connections and boxes.
     */
    fun grantables(given: Agent): List<Grantable> {
        // Reloads a saved agent so the catalogue reflects what it holds now; an agent without an
        // id, or one no longer found, is used as given.
        val agent = given.id?.let { agents.findByIdOrNull(it) } ?: given
        val out = mutableListOf<Grantable>()

        // Entries are appended in a fixed order: switched-off built-ins, reaching built-ins,
        // workspace tools, plugin tools, MCP servers, Orknux, connections, boxes. Every group
        // after the built-ins is sorted by name.
        BuiltInTools.GRANTED
            .filter { it in agent.hiddenTools }
            .forEach { out += Grantable(it, Kind.BUILT_IN, summaryByName[it]) }
        // Reaching built-ins the agent does not hold, as far as the HTTP policy offers them.
        BuiltInTools.REACHING
            .filter { it !in agent.tools && httpPolicy.offers(it) }
            .forEach { out += Grantable(it, Kind.BUILT_IN, summaryByName[it]) }
        // All of the workspace's tools are read in one unpaged query; disabled ones and ones
        // already in the agent's tools are left out.
        workspaceTools
            .findByWorkspaceId(agent.workspaceId, Pageable.unpaged())
            .content
            .filter { it.enabled && it.name !in agent.tools }
            .sortedBy { it.name }
            .forEach { out += Grantable(it.name, Kind.WORKSPACE_TOOL, line(it.summary ?: it.description)) }
        // Only enabled plugins count. Each declared tool becomes one entry, and held names are
        // filtered only after the full name has been built.
        plugins
            .declared()
            .filter { it.enabled }
            .flatMap { plugin ->
                declarations.readTools(plugin.declaredTools).map {
                    // The grantable name joins the plugin key and the tool name, e.g. key git and
                    // tool push give git_push; that name is what agent.tools holds once granted.
                    Grantable("${plugin.key}_${it.name}", Kind.PLUGIN_TOOL, line(it.description))
                }
            }.filter { it.name !in agent.tools }
            .sortedBy { it.name }
            .forEach { out += it }
        // Servers are matched by name against agent.mcpServers, so a server the agent holds under
        // that name is never offered again.
        mcpServers
            .mcpServers(agent.workspaceId)
            .filter { it.name !in agent.mcpServers }
            .sortedBy { it.name }
            .forEach {
                out +=
                    Grantable(
                        it.name,
                        Kind.MCP_SERVER,
                        "The tools the MCP server at ${it.address} offers.",
                    )
            }
        // Orknux access is a single entry offered only while the agent's flag is off.
        if (!agent.orknuxAccess) {
            out +=
                Grantable(
                    "orknux",
                    Kind.ORKNUX,
                    "The orknux_* tools: reading and building this workspace's workflows, runs and issues.",
                )
        }

        // Connections are matched by id, not by name; the id travels in connectionId so accept can
        // add it without another lookup.
        connections
            .workspaceConnections(agent.workspaceId)
            .filter { it.id !in agent.connections }
            .sortedBy { it.name }
            .forEach {
                // Turns the enum name into words, e.g. SOME_TYPE becomes "some type".
                val type = it.type.name.lowercase().replace('_', ' ')
                // With a description this gives ": " plus its first sentence; without one the text
                // ends with a plain full stop.
                val about = it.description?.let { said -> ": ${line(said)}" } ?: "."
                out += Grantable(it.name, Kind.CONNECTION, "The $type connection$about", connectionId = it.id)
            }

        // Boxes are offered once per label the agent does not hold yet.
        val held = boxes.labelsNow(agent)
        // Unlabelled boxes are never offered. Boxes that share a label are grouped, and sorting by
        // label keeps the output stable between calls.
        boxes
            .all()
            .filter { box -> box.label != null && box.label !in held }
            .groupBy { it.label!! }
            .toSortedMap()
            .forEach { (label, carrying) ->
                val described =
                    if (label == "local") {
                        "The local box: a sandbox on this server, whose commands run as the server's own user."
                    } else {
                        "Sandboxes to run commands in, labelled $label: ${carrying.joinToString(", ") { it.name }}."
                    }
                // The name is BOX_PREFIX plus the label, e.g. box:gpu, which is also the exact
                // name the agent must send back in a request.
                out += Grantable("$BOX_PREFIX$label", Kind.BOX, described, boxLabel = label)
            }

        return out
    }

    /** The first sentence of a description, cut to [FIRST_SENTENCE] characters; null when blank. */
    private fun line(text: String?): String? {
        // Null or blank text gives null, so the description field is left empty rather than
        // holding an empty string.
        if (text == null) return null
        val whole = text.trim()
        if (whole.isEmpty()) return null
        // Example: "Reads files. Also writes." finds ". " at 11 and keeps "Reads files.". A first
        // ". " at 0, or at 200 or beyond, keeps the whole text instead.
        val sentence = whole.indexOf(". ")
        val short = if (sentence in 1 until FIRST_SENTENCE) whole.substring(0, sentence + 1) else whole
        // The cut to 200 characters still applies when there is no short first sentence.
        return short.take(FIRST_SENTENCE)
    }

    /**
     * This is the entry point for both tool calls; it always returns a JSON string for the agent.
     * Only Refused is caught here, so any other exception reaches the caller.
     */
    fun run(
        agent: Agent,
        name: String,
        arguments: String,
        sessionId: Long?,
    ): String =
        try {
            // Reloads the agent so that switching off asking on its page takes effect in the very
            // next call, even when the caller holds an older copy.
            val fresh = agent.id?.let { agents.findByIdOrNull(it) } ?: agent
            when {
                !fresh.mayAskForTools -> refuse("This agent may not ask for more tools; a person switched that off on its page")
                name == LIST -> listed(fresh)
                name == ASK -> asked(fresh, arguments, sessionId)
                else -> refuse("There is no tool called $name")
            }
        } catch (refused: Refused) {
            // Refused messages are written for the agent, so they are passed through as the error
            // text.
            refuse(refused.message)
        }

    /**
     * Returns {"tools": [...], "note": ...}; each tool carries its name, kind label and
     * description, which may be null.
     */
    private fun listed(agent: Agent): String {
        val found = grantables(agent)
        return mapper.writeValueAsString(
            mapOf(
                "tools" to found.map { mapOf("name" to it.name, "kind" to it.kind.label, "description" to it.description) },
                "note" to
                    if (found.isEmpty()) {
                        "You hold everything this workspace could grant you."
                    } else {
                        "None of these is yours yet. To have some, call $ASK with their names and why you " +
                            "need them; a person decides."
                    },
            ),
        )
    }

    /**
     * Files a request for tools in the conversation. Only names from [grantables] can be asked
     * for; any other name is refused with what the agent already holds.
     */
    private fun asked(
        agent: Agent,
        arguments: String,
        sessionId: Long?,
    ): String {
        // A request is filed as an interaction in a session, so without a session id there is
        // nowhere to file it.
        val conversation =
            sessionId ?: throw Refused("There is no conversation to ask in, so there is nobody to ask")
        // Blank arguments are read as {} and fail later on the missing tools entry; text that is
        // not JSON at all fails here instead.
        val args = runCatching { mapper.readTree(arguments.ifBlank { "{}" }) }.getOrNull() ?: throw Refused("The arguments were not a JSON object")
        // Non-string entries are dropped, names are trimmed, empty names are dropped, and
        // duplicates collapse in first-seen order. For example, ["a", " a ", 3, ""] becomes ["a"].
        val wanted =
            args
                .path("tools")
                .takeIf { it.isArray }
                ?.values()
                ?.mapNotNull { if (it.isString) it.stringValue().trim() else null }
                ?.filter { it.isNotEmpty() }
                ?.distinct()
                .orEmpty()
        if (wanted.isEmpty()) throw Refused("Name the tools you want in tools - $LIST says which you could be given")
        // The limit of 20 is checked after duplicates are removed.
        if (wanted.size > MOST_AT_ONCE) throw Refused("Ask for at most $MOST_AT_ONCE tools at once")
        val why =
            args
                .path("why")
                .takeIf { it.isString }
                ?.stringValue()
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: throw Refused("Say in why what you need them for - the person decides on that")
        // Only a JSON true turns loading on; the string "true", a missing key or any other value
        // means false.
        val load = args.path("load").let { it.isBoolean && it.asBoolean() }

        // The catalogue is recomputed, so a name the agent has come to hold since it last listed
        // is no longer in it and counts as stray.
        val catalogue = grantables(agent).associateBy { it.name }
        val stray = wanted.filterNot(catalogue::containsKey)
        // If even one name is stray, the whole request is refused with an explanation, and nothing
        // is filed.
        if (stray.isNotEmpty()) throw Refused(notGrantable(agent, stray, conversation))
        // getValue cannot fail here, because every stray name has already been refused.
        val asking = wanted.map { catalogue.getValue(it) }

        // Asking again for the same tools while the question is still open is the same question:
        // the open request is reused rather than a second one filed.
        val open =
            requests.findByLlmSessionIdOrderByCreatedAtAscIdAsc(conversation).firstOrNull {
                // A request counts as the same open question only if it is in this session, has
                // this kind, is still unchosen, concerns this agent, carries the accept option for
                // the same load choice, and names the same set of tools in any order. A second why
                // is not kept.
                it.kind == KIND &&
                    it.chosen == null &&
                    it.subjectId == agent.id &&
                    acceptOption(load) in InteractionOptions.ids(it.options) &&
                    InteractionItems.decode(it.items).map(InteractionItem::name).toSet() == wanted.toSet()
            }

        // The interaction and its audit entry are written only for a new question; a reused one
        // leaves both as they were.
        if (open == null) {
            interactions.getObject().ask(
                workspaceId = agent.workspaceId,
                llmSessionId = conversation,
                kind = KIND,
                subjectId = agent.id,
                askedBy = agent.name,
                question =
                    "${agent.name} asks to be given ${if (asking.size == 1) "this tool" else "these ${asking.size} tools"}" +
                        " for good${if (load) " and loaded now" else ""}: $why",
                options =
                    listOf(
                        InteractionOption(
                            ACCEPT_AND_LOAD.takeIf { load } ?: ACCEPT,
                            "Accept",
                            "primary",
                        ),
                        InteractionOption(REFUSE, "Refuse", "danger"),
                    ),
                items = asking.map { InteractionItem(it.name, it.kind.label, it.description) },
            )
            // The audit is recorded as automated with the agent as actor, while accept and refuse
            // use record.
            auditRecorder.recordAutomated(
                agent.workspaceId,
                WorkspaceAuditCategory.AGENT,
                "${agent.name} asked for tools ${wanted.joinToString(", ")}",
                agent.name,
            )
        }

        // The same pending answer is returned whether the request was filed now or reused.
        return mapper.writeValueAsString(
            mapOf(
                "asked" to wanted,
                "status" to "pending",
                "note" to
                    "The person has been asked in the conversation to accept or refuse. You will be told " +
                    "the answer; until then you do not hold these tools${
                        if (load) ", and once accepted they are loaded for you" else ""
                    }." +
                    " Tell the person what you asked for and why, then carry on without them or end your turn.",
            ),
        )
    }

    /**
     * Grants the accepted tools to the agent: records a revision, writes the same fields the
     * agent's page writes, saves and audits, and tells the agent through the session inbox.
     * With [load], the granted tools are also marked as found in the session.
     */
    @Transactional
    fun accept(
        request: InteractionRequest,
        by: String,
        load: Boolean = false,
    ): String {
        // The agent is reloaded by the request's subject. A missing subject is reported as id 0.
        val agent = request.subjectId?.let { agents.findByIdOrNull(it) } ?: throw AgentNotFoundException(request.subjectId ?: 0L)
        // Each item's name is checked against a fresh catalogue. Names granted or deleted while
        // the request waited fall into gone instead of being written twice.
        val wanted = InteractionItems.decode(request.items).map { it.name }
        val catalogue = grantables(agent).associateBy { it.name }
        val granting = wanted.mapNotNull { catalogue[it] }
        val gone = wanted.filterNot(catalogue::containsKey)

        if (granting.isNotEmpty()) {
            // The revision is recorded before any field changes, and only when there is something
            // to grant.
            revisions.saved(agent)
            granting.forEach {
                when (it.kind) {
                    // A reaching built-in is added to the tools; a switched-off one is taken off the hidden list.
                    Kind.BUILT_IN -> {
                        // A built-in that reaches outward is granted by adding it to tools. Any
                        // other built-in is granted by taking it off the hidden list, since only
                        // hidden ones were offered.
                        if (BuiltInTools.reaches(it.name)) agent.tools += it.name else agent.hiddenTools -= it.name
                    }
                    // Workspace and plugin tools share agent.tools, keyed by their grantable name.
                    Kind.WORKSPACE_TOOL, Kind.PLUGIN_TOOL -> agent.tools += it.name
                    Kind.MCP_SERVER -> agent.mcpServers += it.name
                    // Orknux access is the flag; its tools that are neither hidden nor required and
                    // do not start offered become required.
                    Kind.ORKNUX -> {
                        // Only Orknux names that are not hidden, not already required and not
                        // offered from the start are added as required. Names the agent has hidden
                        // stay hidden.
                        agent.orknuxAccess = true
                        builtIns
                            .orknuxNames()
                            .filter {
                                it !in agent.hiddenTools && it !in agent.requiredTools &&
                                    !BuiltInTools.startsOffered(it)
                            }.forEach(agent.requiredTools::add)
                    }
                    // A connection or box entry without its id or label adds nothing.
                    Kind.CONNECTION -> it.connectionId?.let(agent.connections::add)
                    Kind.BOX -> it.boxLabel?.let { label -> agent.boxLabels.add(label) }
                }
            }
            // The old timestamp is kept so frames.absorb receives both the previous and the new
            // modification time.
            val was = agent.lastModifiedAt
            agent.lastModifiedAt = OffsetDateTime.now()
            agent.lastModifiedBy = by
            agents.save(agent)
            // Lets the session's frame take in the agent's change.
            frames.absorb(request.llmSessionId, agent.id, was, agent.lastModifiedAt)
            auditRecorder.record(
                agent.workspaceId,
                WorkspaceAuditCategory.AGENT,
                "Agent ${agent.name} granted tools ${granting.joinToString(", ") { it.name }} (asked in chat)",
            )
        }

        // This is empty when nothing is granted, which the return below reports as "Nothing left
        // to grant".
        val names = granting.joinToString(", ") { it.name }
        // MCP servers, connections and boxes have nothing to load; Orknux loads its whole family.
        val loaded =
            if (load && granting.isNotEmpty()) {
                // Orknux expands to every Orknux tool name for the session's found set. The loaded
                // list reported to the agent still names it once as orknux.
                val given =
                    granting
                        .filterNot { it.kind in NOTHING_TO_LOAD }
                        .flatMap { if (it.kind == Kind.ORKNUX) builtIns.orknuxNames() else listOf(it.name) }
                // The found set is read and written back with the given names added, so tools
                // found earlier in the session stay found.
                recorder.toolsFound(request.llmSessionId, recorder.toolsFound(request.llmSessionId) + given)
                granting.filterNot { it.kind in NOTHING_TO_LOAD }.map { it.name }
            } else {
                emptyList()
            }
        // The answer is posted even when nothing could be granted, so the agent always hears back
        // on its request.
        inbox.post(
            request.llmSessionId,
            SessionEventKind.ANSWER,
            buildString {
                if (granting.isNotEmpty()) {
                    append(granted(by, granting, loaded))
                }
                if (gone.isNotEmpty()) {
                    // Puts a space between the granted sentence and the could-not-grant sentence
                    // only when both are present.
                    if (isNotEmpty()) append(" ")
                    append("${gone.joinToString(", ")} could not be granted: you hold it already, or it is gone.")
                }
            },
        )
        // Example: granting a and b with c gone returns "Granted - a, b (not c)".
        return when {
            granting.isEmpty() -> "Nothing left to grant"
            gone.isEmpty() -> "Granted - $names"
            else -> "Granted - $names (not ${gone.joinToString(", ")})"
        }
    }

    /**
     * What the agent is told when tools are granted: what it was given, how to call the tools
     * now through tool_run, and which of them are loaded already.
     */
    private fun granted(
        by: String,
        granting: List<Grantable>,
        loaded: List<String>,
    ): String =
        buildString {
            // Every granted name is listed, including connections and boxes, which add nothing
            // after this sentence.
            append("$by granted you ${granting.joinToString(", ") { it.name }} for good.")
            // callable holds names the agent can call directly; families are grants that bring a
            // group of tools under another name.
            val callable = granting.filter { it.kind in NAMED }.map { it.name }
            val families = granting.filter { it.kind == Kind.MCP_SERVER || it.kind == Kind.ORKNUX }.map { it.name }
            if (callable.isNotEmpty() || families.isNotEmpty()) {
                // One callable name gives "x is"; several give "They are". With no callable names,
                // the sentence refers to the families instead.
                val names =
                    when {
                        callable.isEmpty() -> "The tools that come with ${families.joinToString(", ")} are"
                        callable.size == 1 -> "${callable.single()} is"
                        else -> "They are"
                    }
                append(" $names yours to call now, in this turn, through tool_run - as ")
                // The tool_run example uses the first callable name, or a placeholder phrase when
                // only families were granted.
                val example = callable.firstOrNull() ?: "the tool's name"
                append(
                    "tool_run with {\"name\": " +
                        "\"$example\", \"arguments\": {...its arguments...}}" +
                        " - and how each is called follows. From your next turn you are told again how each is called.",
                )
                // When both sorts were granted, the families get their own closing sentence.
                if (callable.isNotEmpty() && families.isNotEmpty()) {
                    append(" So are the tools that come with ${families.joinToString(", ")}.")
                }
            }
            // Only granted tools that had something to load are named here; the verb agrees with
            // the count.
            if (loaded.isNotEmpty()) {
                append(" ${loaded.joinToString(", ")} ${if (loaded.size == 1) "is" else "are"} loaded already.")
            }
        }

    /** Tells the agent a person refused its request, and records the refusal. */
    @Transactional
    fun refuse(
        request: InteractionRequest,
        by: String,
    ): String {
        // Refusing changes nothing on the agent; the item names serve only the message and the
        // audit.
        val names = InteractionItems.decode(request.items).joinToString(", ") { it.name }
        inbox.post(
            request.llmSessionId,
            SessionEventKind.ANSWER,
            "$by refused to give you $names. Carry on without them, or tell the person what you cannot do instead.",
        )
        // When the request has no askedBy, the audit says "an agent".
        auditRecorder.record(
            request.workspaceId,
            WorkspaceAuditCategory.AGENT,
            "Tools $names refused to ${request.askedBy ?: "an agent"}",
        )
        // The plain word is returned to the caller; the agent's message went through the inbox.
        return "Refused"
    }

    /** The singular word for one name, the plural for more. */
    private fun notGrantableThem(
        of: List<String>,
        one: String,
        many: String,
    ) = if (of.size == 1) one else many

    /**
     * Explains why names outside the catalogue were refused. Each name is sorted into one of three
     * groups: already carried, held but not loaded, or not held at all. The result is one sentence
     * per non-empty group.
     */
    private fun notGrantable(
        agent: Agent,
        names: List<String>,
        conversation: Long,
    ): String {
        // This asks what the agent is offered in the conversation, with no ceiling given.
        // AgentTools is fetched through the provider at call time.
        val offering = offerings.getObject().offeringFor(agent, ceiling = null, session = conversation)
        // These are the built-ins that could be granted and that this agent has been granted.
        val lendable = BuiltInTools.GRANTED.filter { BuiltInTools.granted(agent, it) }
        // The session's frame, when it belongs to this agent, says what it carries; otherwise the
        // core offering and the carried built-ins do.
        val frame = frames.read(conversation)?.takeIf { agent.id != null && it.agentId == agent.id }
        // A frame is used only when it belongs to this agent. Without one, carried falls back to
        // the core offering plus the granted built-ins the agent carries.
        val carried = frame?.tools?.map { it.name }?.toSet() ?: (offering.core.map { it.name } + lendable.filter { BuiltInTools.carried(agent, it) }).toSet()
        // Without a frame, the agent is told to load with tool_load, as if the session were still
        // hunting.
        val finding = frame?.hunting ?: true
        // held covers everything the agent has in any form, so a name outside it is unknown here.
        val held =
            carried + offering.core.map { it.name } + offering.searchable.map { it.name } + lendable
        // Example: with a carried, b searchable and c unknown, the answer reads "You already have
        // a: call it. You already hold b: load it with tool_load. c is not something…".
        val have = names.filter { it in carried }
        val behind = names.filter { it !in carried && it in held }
        val nowhere = names.filterNot { it in held }
        return listOfNotNull(
            have.takeIf { it.isNotEmpty() }?.let {
                "You already have ${it.joinToString(", ")}: call ${notGrantableThem(it, "it", "them")}."
            },
            behind.takeIf { it.isNotEmpty() }?.let {
                // The advice follows the frame. While hunting, the agent loads the tool first;
                // otherwise it calls the tool directly through tool_run.
                if (finding) {
                    "You already hold ${it.joinToString(", ")}: load ${notGrantableThem(
                        it,
                        "it",
                        "them",
                    )} with tool_load."
                } else {
                    "You already hold ${it.joinToString(", ")}: call ${notGrantableThem(
                        it,
                        "it",
                        "them",
                    )} with tool_run, giving the name and the arguments."
                }
            },
            nowhere.takeIf { it.isNotEmpty() }?.let {
                "${it.joinToString(", ")} ${notGrantableThem(it, "is", "are")} not something you could be " +
                    "granted - ${notGrantableThem(it, "it does", "they do")} not exist here. $LIST says what " +
                    "you could be given."
            },
        ).joinToString(" ")
    }

    /**
     * Every refusal made while running reaches the agent in the same {"error": message} shape.
     */
    private fun refuse(message: String): String = mapper.writeValueAsString(mapOf("error" to message))

    companion object {
        // These are the two tool names the agent calls; handles and run match on them exactly.
        const val LIST = "tools_ungranted"
        const val ASK = "tools_request"

        /** The interaction kind a request is filed under. */
        const val KIND = "agent.tools"
        // Option ids stored on the interaction. The open-question check compares against
        // acceptOption, so these must match what ask was given.
        const val ACCEPT = "accept"
        const val ACCEPT_AND_LOAD = "accept-load"
        const val REFUSE = "refuse"
        // These name the argument keys that asked reads, and the name of the Orknux entry.
        const val TOOLS = "tools"
        const val WHY = "why"
        const val LOAD = "load"
        const val ORKNUX = "orknux"

        // These are the specs the agent is shown for the two tools. The parameter names must match
        // the keys asked reads, and load is optional and false when left out.
        val SPECS =
            listOf(
                ToolSpec(
                    LIST,
                    "Lists the tools you could be given and have not been: built-in tools switched off " +
                        "for you, this workspace's tools, plugins' tools, MCP servers, Orknux access, the " +
                        "workspace's connections a tool reaches a service through, and boxes - sandboxes to " +
                        "run commands in - each with its kind and what it does. Use it when a task needs " +
                        "something you do not hold, a tool says it may not use a connection, or you need a " +
                        "box to run code in, before telling the person you cannot do it; then ask for what " +
                        "you need with $ASK.",
                    summary = "list the tools you could be given and do not hold",
                    requiresApproval = true,
                ),
                ToolSpec(
                    ASK,
                    "Asks the person, in this conversation, to give you tools for good - names from " +
                        "$LIST, and why you need them. They are shown each tool and choose Accept or " +
                        "Refuse; nothing is granted until they accept. The answer reaches you later, so " +
                        "after asking tell the person what you asked for and why, and carry on without " +
                        "the tools or end your turn. Ask only for what the task in front of you needs. " +
                        "With load true, accepted tools are also loaded for you, as tool_load would, so you " +
                        "can call them without loading them yourself.",
                    listOf(
                        ToolParameterSpec(
                            "tools",
                            "The names to ask for, exactly as $LIST gives them.",
                            true,
                            mapOf("type" to "array", "items" to mapOf("type" to "string")),
                        ),
                        ToolParameterSpec(
                            "why",
                            "One sentence on what you need them for, which the person reads before deciding.",
                            true,
                        ),
                        ToolParameterSpec(
                            "load",
                            "Whether accepted tools are also loaded into this conversation at once. False " +
                                "if left out.",
                            schema = mapOf("type" to "boolean"),
                        ),
                    ),
                    summary = "ask the person to give you tools you do not hold",
                ),
            )

        /** The option id for accepting, with or without loading. */
        fun acceptOption(load: Boolean): String = if (load) ACCEPT_AND_LOAD else ACCEPT

        /** Kinds that bring no tools of their own to load. */
        private val NOTHING_TO_LOAD = setOf(Kind.MCP_SERVER, Kind.CONNECTION, Kind.BOX)

        /** Prefix of a box's grantable name, followed by its label. */
        const val BOX_PREFIX = "box:"

        /** Kinds granted as a tool that is called by its own name. */
        private val NAMED = setOf(Kind.BUILT_IN, Kind.WORKSPACE_TOOL, Kind.PLUGIN_TOOL)

        /** The most tools one request may ask for. */
        private const val MOST_AT_ONCE = 20

        /** At most this many characters of a description are listed. */
        private const val FIRST_SENTENCE = 200
    }

    /**
     * Carries a message meant for the agent. It is thrown anywhere under run and turned into a
     * JSON error there.
     */
    private class Refused(override val message: String) : RuntimeException(message)
}
