/*
 * Gives the agents of an admin workspace read-only tools, and runs them. One group reads other
 * workspaces: listing the reachable workspaces, listing one kind of thing in one of them, and
 * reading one thing in full. The other group reads installation-wide administration such as health
 * checks, roles, users, audit and usage. specsFor and namesFor build tool specs from the
 * workspace's stored admin settings, and run reloads those settings on every call before
 * dispatching. Cross-workspace reads swap in an empty security context and act in the target
 * workspace; admin reads swap in an administrator authentication. Both restore the caller's
 * context afterwards, and the answers they produce are scrubbed of credential fields and
 * secret-masked before being returned.
 */
package io.telrarel.orknux.server.workspace

import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.admin.DoctorAPI
import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.chat.ChatService
import io.telrarel.orknux.server.chat.ChatSessionRepository
import io.telrarel.orknux.server.mcp.OrknuxScope
import io.telrarel.orknux.server.mcp.OrknuxTools
import io.telrarel.orknux.server.monitoring.MonitoringAPI
import io.telrarel.orknux.server.plugin.PluginAPI
import io.telrarel.orknux.server.research.ResearchAPI
import io.telrarel.orknux.server.security.KnownSecrets
import io.telrarel.orknux.server.security.RoleAPI
import io.telrarel.orknux.server.security.SecurityProperties
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.transfer.ComponentTemplateAPI
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.server.usage.UsageReportAPI
import io.telrarel.orknux.server.usage.UsageReportFilter
import io.telrarel.orknux.server.user.UserAPI
import org.slf4j.LoggerFactory
import org.springframework.context.annotation.Lazy
import org.springframework.data.domain.PageRequest
import org.springframework.data.repository.findByIdOrNull
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Service
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.node.ObjectNode

/**
 * The tools an admin workspace may be given: reading other workspaces, and reading the installation's
 * administration the way Admin does.
 *
 * Each way of reading is switched by its own setting of the admin workspace. Everything here only reads,
 * and every answer passes through the secrets mask.
 */
@Service
class AdminWorkspaceTools(
    private val workspaces: WorkspaceRepository,
    private val settings: AdminWorkspaceRepository,
    private val tuning: Tuning,
    @param:Lazy private val orknux: OrknuxTools,
    private val chats: ChatSessionRepository,
    @param:Lazy private val chatService: ChatService,
    @param:Lazy private val researchApi: ResearchAPI,
    @param:Lazy private val doctorApi: DoctorAPI,
    @param:Lazy private val roleApi: RoleAPI,
    @param:Lazy private val usageApi: UsageReportAPI,
    @param:Lazy private val monitoringApi: MonitoringAPI,
    @param:Lazy private val templateApi: ComponentTemplateAPI,
    @param:Lazy private val pluginApi: PluginAPI,
    @param:Lazy private val auditApi: WorkspaceAuditAPI,
    @param:Lazy private val userApi: UserAPI,
    private val access: WorkspaceAccess,
    private val security: SecurityProperties,
    private val secrets: KnownSecrets,
    private val mapper: ObjectMapper,
) {
    /**
     * Checks the name only, not the workspace's settings; run still refuses a known name that the
     * calling workspace has switched off.
     */
    fun handles(name: String): Boolean = name in NAMES

    /** What this agent is given: the held settings of the workspace it runs in, as an admin workspace's agents get them. */
    fun specsFor(agent: Agent): List<ToolSpec> = heldFor(agent.workspaceId)?.let(::specs) ?: emptyList()

    /** The tool names a workspace is given. */
    fun namesFor(workspaceId: Long): List<String> = heldFor(workspaceId)?.let(::specs)?.map { it.name } ?: emptyList()

    /** What a tool of this family is for; null for any other tool's. */
    fun summaryOf(name: String): String? =
        specs(AdminWorkspace(scopes = AdminWorkspaceScope.entries.toMutableSet(), tools = AdminWorkspaceTool.entries.toMutableSet()))
            .firstOrNull { it.name == name }?.summary

    /**
     * The tools the held settings give: the reading tools when anything may be read, and each admin tool
     * that is switched on.
     */
    private fun specs(held: AdminWorkspace): List<ToolSpec> {
        // Reading tools come first, then admin tools in enum order, so the list order does not
        // depend on the order of the held sets.
        val result = mutableListOf<ToolSpec>()
        // Kinds follow the enum's declaration order, not the order stored in the settings, so the
        // same settings always give the same enum text.
        val kind = AdminWorkspaceScope.entries.filter { held.scopes.contains(it) }.map { it.kind }
        // With no scopes held, none of the three reading tools is offered at all; run refuses them
        // the same way.
        if (kind.isNotEmpty()) {
            // One parameter object shared by LIST and READ; its JSON-schema enum restricts the
            // model to the kinds this workspace holds.
            val kindParam = ToolParameterSpec(
                "kind",
                "What to read: ${kind.joinToString(", ")}.",
                required = true,
                schema = mapOf("type" to "string", "enum" to kind),
            )
            // Takes no parameters; its description lists the readable kinds so the model knows
            // them before it lists anything.
            result += ToolSpec(
                WORKSPACES,
                "Lists the workspaces this admin workspace may read, and what may be read in them: ${kind.joinToString(", ")}. Read only: nothing in another workspace can be changed or run from here.",
                parameters = emptyList(),
                summary = "Lists the workspaces you may read.",
                readOnly = true,
            )
            // The default and maximum in the limit description are read from tuning each time
            // specs are built, so retuning changes the text on the next build.
            result += ToolSpec(
                LIST,
                "Lists one kind of thing in another workspace, newest first: its conversations (sessions), " +
                    "people's chats, agents, actions with the functions behind them, workflows, runs or " +
                    "research reports - whichever this admin workspace may read. Read one with admin_workspace_read.",
                parameters = listOf(
                    ToolParameterSpec("workspace", "The workspace's name or id, from admin_workspaces.", required = true),
                    kindParam,
                    ToolParameterSpec("search", "For sessions: only those whose key contains this.", required = false),
                    ToolParameterSpec("status", "For runs: RUNNING, COMPLETED, FAILED or STOPPED.", required = false),
                    ToolParameterSpec(
                        "limit",
                        "How many to return; ${tuning.get(Tunable.ADMIN_WORKSPACE_ROWS_DEFAULT)} by default, " +
                            "${tuning.get(Tunable.ADMIN_WORKSPACE_ROWS_MOST)} at most.",
                        required = false,
                    ),
                ),
                summary = "Lists sessions, chats, agents, actions, workflows, runs or reports in another workspace.",
                readOnly = true,
            )
            // The "after" and "limit" parameters here are only used for sessions, where read
            // copies them into the orknux_session request.
            result += ToolSpec(
                READ,
                "Reads one thing in another workspace in full, by the id or name admin_workspace_list gave: " +
                    "a conversation's log, a chat's messages, an agent, a function, a workflow's graph, a " +
                    "run's steps or a research report. Credentials are never shown; where one was, it reads " +
                    "[secret].",
                parameters = listOf(
                    ToolParameterSpec("workspace", "The workspace's name or id, from admin_workspaces.", required = true),
                    kindParam,
                    ToolParameterSpec("id", "The id, or for an agent, a function or a workflow its name.", required = true),
                    ToolParameterSpec("after", "For a session: only lines after this line id, to read on.", required = false),
                    ToolParameterSpec("limit", "For a session: how many lines; 50 by default, 200 at most.", required = false),
                ),
                summary = "Reads one session, chat, agent, function, workflow, run or report in another workspace.",
                readOnly = true,
            )
        }
        // The admin tools' shared limit is offered with the tuned page size and maximum.
        val diagnosticLimit = ToolParameterSpec(
            LIMIT.name,
            "How many rows to return; ${tuning.get(Tunable.ADMIN_WORKSPACE_PAGE_ROWS_DEFAULT)} by default, " +
                "${tuning.get(Tunable.ADMIN_WORKSPACE_ROWS_MOST)} at most.",
            required = false,
        )
        // Every enum entry has a spec in ADMIN_SPECS, because adminRead's when over the same enum
        // has no else branch, so getValue below cannot miss.
        for (tool in AdminWorkspaceTool.entries) {
            // Only admin tools switched on in the settings are offered.
            if (tool !in held.tools) continue
            // The stored specs carry the LIMIT placeholder, which is swapped below for one showing
            // the tuned numbers.
            val spec = ADMIN_SPECS.getValue(tool)
            // The swap matches by identity (===), so only the shared LIMIT instance is replaced;
            // any other parameter named "limit" is kept as written.
            result += spec.copy(parameters = spec.parameters.map { if (it === LIMIT) diagnosticLimit else it })
        }
        return result
    }

    /** The settings of the admin workspace this one is, or none when it is not one. */
    private fun heldFor(workspaceId: Long): AdminWorkspace? {
        // An unknown workspace id gives null, which callers treat as "no admin tools at all".
        val workspace = workspaces.findByIdOrNull(workspaceId) ?: return null
        // Settings are looked up only for workspaces flagged as admin workspaces, keyed by the
        // workspace's own id; a flagged workspace with no settings row also gives null.
        return if (workspace.adminWorkspace) settings.findByIdOrNull(requireNotNull(workspace.id)) else null
    }

    /**
     * Entry point for every tool in NAMES. The settings are reloaded per call, so a switch flipped
     * in Admin applies to the next call without rebuilding specs.
     */
    fun run(
        agent: Agent,
        name: String,
        arguments: String,
    ): String =
        try {
            // A null here means the calling workspace is not an admin workspace, and every tool
            // then answers as though it did not exist.
            val held = heldFor(agent.workspaceId)
            sealed(
                when {
                    // Answers as an unknown tool rather than as forbidden.
                    held == null -> refuse("There is no tool called $name")
                    // This check must come before the three reader branches, so that reach, list
                    // and read never run without a scope.
                    name in READERS && held.scopes.isEmpty() ->
                        refuse("Reading other workspaces is switched off for this admin workspace, in Admin > Workspaces.")
                    // Lists workspaces only; it does not need a target or a kind, so it skips
                    // asked.
                    name == WORKSPACES -> reach(held)
                    name == LIST -> list(agent, held, arguments)
                    name == READ -> read(agent, held, arguments)
                    else -> {
                        // This return leaves run directly, so this refusal is returned as built
                        // rather than through sealed.
                        val tool = AdminWorkspaceTool.named(name) ?: return refuse("There is no tool called $name")
                        // A known admin tool that is not in held.tools is refused by name.
                        if (tool !in held.tools) refuse("$name is switched off for this admin workspace, in Admin > Workspaces.")
                        else adminRead(tool, arguments)
                    }
                },
            )
        } catch (failure: Exception) {
            // The full exception goes to the log.
            log.warn("Admin workspace tool {} failed for agent {}", name, agent.name, failure)
            // The model sees only the message, masked for known secrets, or a fixed text when the
            // message is null.
            refuse(secrets.masked(failure.message ?: "That could not be read"))
        }

    /** Which workspaces there are to look at, and what may be read in them. */
    private fun reach(held: AdminWorkspace): String =
        mapper.writeValueAsString(
            mapOf(
                "workspaces" to
                    workspaces.findAll().filter { held.reaches(requireNotNull(it.id)) }.sortedBy { it.id }.map {
                        // Only id, name and description are exposed. Workspaces are filtered by
                        // held.reaches and sorted by id, so the order is stable between calls.
                        mapOf("id" to it.id, "name" to it.name, "description" to it.description)
                    },
                "mayRead" to AdminWorkspaceScope.entries.filter { held.scopes.contains(it) }.map { it.kind },
            ),
        )

    /**
     * The outcome of checking a list or read request: either the target and scope to read, or a
     * ready-made refusal answer.
     */
    private sealed interface Asked {
        // target is the id of a workspace that held.reaches accepted, and scope is one the
        // settings hold.
        data class Reading(val target: Long, val scope: AdminWorkspaceScope) : Asked

        // answer is already the JSON error text from refuse, so callers return it unchanged.
        data class Refused(val answer: String) : Asked
    }

    /**
     * Refuses the workspace this admin workspace may not reach, and the kind of thing it may not read,
     * before anything else runs.
     */
    private fun asked(
        held: AdminWorkspace,
        arguments: String,
    ): Asked {
        // A missing, blank or non-text workspace argument is refused before any lookup.
        val named = text(arguments, "workspace")
            ?: return Asked.Refused(refuse("Which workspace? Give its name or id, from admin_workspaces."))
        // Numeric text is tried as an id first; if it is not numeric or no workspace has that id,
        // names are matched without regard to case. For example, "42" looks up id 42, and only if
        // there is none does it match a workspace named "42".
        val target = named.toLongOrNull()?.let { workspaces.findByIdOrNull(it) }
            ?: workspaces.findAll().firstOrNull { it.name.equals(named, ignoreCase = true) }
        // A workspace outside reach gets the same answer as one that does not exist, so the answer
        // does not reveal which workspaces exist beyond reach.
        val workspace = target?.takeIf { held.reaches(requireNotNull(it.id)) }
            ?: return Asked.Refused(refuse("There is no workspace $named within this admin workspace's reach."))
        // Computed only to name the allowed kinds in the refusal below.
        val kind = AdminWorkspaceScope.entries.filter { held.scopes.contains(it) }.map { it.kind }
        // A missing or unrecognised kind, where ofKind finds no scope, is refused with the kinds
        // this workspace may read.
        val scope = AdminWorkspaceScope.ofKind(text(arguments, "kind"))
            ?: return Asked.Refused(refuse("What should be read? One of ${kind.joinToString(", ")}."))
        // A kind that exists but is not held is refused, even though the spec's enum already
        // limits the model to held kinds.
        if (scope !in held.scopes) {
            return Asked.Refused(
                refuse("Reading ${scope.kind} in other workspaces is switched off for this admin workspace, in Admin > Workspaces."),
            )
        }
        // Both the workspace and the scope have now been checked against the settings.
        return Asked.Reading(requireNotNull(workspace.id), scope)
    }

    /** Whichever of the other workspace's things were asked for, read in that workspace. */
    private fun list(
        agent: Agent,
        held: AdminWorkspace,
        arguments: String,
    ): String {
        // A refusal from asked is returned unchanged, so nothing below runs for a workspace or
        // kind that is not allowed.
        val asked = when (val said = asked(held, arguments)) {
            is Asked.Refused -> return said.answer
            is Asked.Reading -> said
        }
        // A missing or non-integer limit takes the tuned default, and the result is clamped to
        // 1..most. For example, with most 100, 500 becomes 100 and 0 becomes 1.
        val limit = (number(arguments, "limit")?.toInt() ?: tuning.get(Tunable.ADMIN_WORKSPACE_ROWS_DEFAULT))
            .coerceIn(1, tuning.get(Tunable.ADMIN_WORKSPACE_ROWS_MOST))
        // Every branch runs inside reading, so the orknux tools and repositories see the target
        // workspace rather than the caller's.
        return reading(asked.target, agent) {
            when (asked.scope) {
                // Only "search" is copied from the arguments; the clamped limit is added,
                // replacing any limit the model gave.
                AdminWorkspaceScope.SESSIONS ->
                    orknux.run(scopeOf(asked.target, agent), "orknux_sessions", only(arguments, limit, "search"))

                // No arguments are passed, so the limit does not apply to agents, and the same
                // holds for workflows below.
                AdminWorkspaceScope.AGENTS ->
                    orknux.run(scopeOf(asked.target, agent), "orknux_agents", "{}")

                AdminWorkspaceScope.WORKFLOWS ->
                    orknux.run(scopeOf(asked.target, agent), "orknux_workflows", "{}")

                // Only "status" and the clamped limit are passed on.
                AdminWorkspaceScope.RUNS ->
                    orknux.run(scopeOf(asked.target, agent), "orknux_executions", only(arguments, limit, "status"))

                // Two orknux calls are made, and their JSON answers are parsed so they can be
                // nested in one object.
                AdminWorkspaceScope.ACTIONS -> {
                    // The workflow parts and the functions behind them, joined into one answer.
                    val parts = mapper.readTree(
                        orknux.run(scopeOf(asked.target, agent), "orknux_workflow_parts", "{}"),
                    )
                    val functions = mapper.readTree(
                        orknux.run(scopeOf(asked.target, agent), "orknux_functions", "{}"),
                    )
                    // An error answer from the parts call is returned alone, without the
                    // functions.
                    if (parts.has("error")) {
                        // Returned as JSON text, so sealed still parses and scrubs it.
                        parts.toString()
                    } else {
                        // Only the "functions" field of the second answer is nested.
                        mapper.writeValueAsString(
                            mapOf(
                                "parts" to parts,
                                "functions" to functions.path("functions"),
                            ),
                        )
                    }
                }

                // Chats are read straight from the repository rather than through orknux, newest
                // id first.
                AdminWorkspaceScope.CHATS -> {
                    // Only the first page is read, sized by the clamped limit, so listing cannot
                    // go past the newest limit chats.
                    val found = chats.findByWorkspaceIdOrderByIdDesc(asked.target, PageRequest.of(0, limit))
                    mapper.writeValueAsString(
                        mapOf(
                            "chats" to found.content.map {
                                mapOf(
                                    "id" to it.id,
                                    "title" to it.title,
                                    "owner" to it.userId,
                                    "agentId" to it.agentId,
                                    "startedAt" to it.createdAt.toString(),
                                    "lastMessageAt" to it.lastMessageAt?.toString(),
                                )
                            },
                            "total" to found.totalElements,
                        ),
                    )
                }

                // Research reports are read through the research API, first page only, limit rows.
                AdminWorkspaceScope.REPORTS -> {
                    // "total" below is the full count, so the model can tell when more exist than
                    // were returned.
                    val found = researchApi.researches(asked.target, 0, limit)
                    mapper.writeValueAsString(
                        mapOf(
                            "reports" to found.content.map {
                                mapOf(
                                    "id" to it.id,
                                    "question" to it.question,
                                    "mode" to it.modeName,
                                    "status" to it.status,
                                    "startedAt" to it.startedAt,
                                )
                            },
                            "total" to found.totalElements,
                        ),
                    )
                }
            }
        }
    }

    /** One thing in the other workspace, in full, read in that workspace. */
    private fun read(
        agent: Agent,
        held: AdminWorkspace,
        arguments: String,
    ): String {
        // The same gate as list: the target workspace and kind are checked before the id is looked
        // at.
        val asked = when (val said = asked(held, arguments)) {
            is Asked.Refused -> return said.answer
            is Asked.Reading -> said
        }
        // A missing or blank id is refused; numeric ids arrive here as text, through text().
        val id = text(arguments, "id") ?: return refuse("Which one? Give its id, from admin_workspace_list.")
        return reading(asked.target, agent) {
            when (asked.scope) {
                // Sessions need a numeric id, and a non-numeric one is refused inside the reading
                // block.
                AdminWorkspaceScope.SESSIONS -> {
                    val number = id.toLongOrNull() ?: return@reading refuse("A session is read by its id, a number.")
                    // Only "after" and "limit" are copied, then the numeric id is set on the same
                    // request.
                    val request = mapper.readTree(only(arguments, "after", "limit")) as ObjectNode
                    request.put("id", number)
                    orknux.run(scopeOf(asked.target, agent), "orknux_session", request.toString())
                }

                // Agents, workflows and functions are passed on by name or id as given; runs and
                // reports by id.
                AdminWorkspaceScope.AGENTS -> orknux.run(scopeOf(asked.target, agent), "orknux_agent", mapper.writeValueAsString(mapOf("agent" to id)))
                AdminWorkspaceScope.WORKFLOWS -> orknux.run(scopeOf(asked.target, agent), "orknux_workflow", mapper.writeValueAsString(mapOf("workflow" to id)))
                AdminWorkspaceScope.RUNS -> orknux.run(scopeOf(asked.target, agent), "orknux_execution", mapper.writeValueAsString(mapOf("id" to id)))
                AdminWorkspaceScope.ACTIONS -> orknux.run(scopeOf(asked.target, agent), "orknux_function", mapper.writeValueAsString(mapOf("function" to id)))
                AdminWorkspaceScope.REPORTS -> orknux.run(scopeOf(asked.target, agent), "orknux_research", mapper.writeValueAsString(mapOf("id" to id)))

                // A chat is only shown if it belongs to the target workspace. Another workspace's
                // chat id gets the same answer as a missing one.
                AdminWorkspaceScope.CHATS -> {
                    val chat = id.toLongOrNull()?.let { chats.findByIdOrNull(it) }?.takeIf { it.workspaceId == asked.target }
                        ?: return@reading refuse("There is no chat $id there")
                    mapper.writeValueAsString(
                        mapOf(
                            "id" to chat.id,
                            "title" to chat.title,
                            "owner" to chat.userId,
                            "messages" to
                                chatService.messages(chat).map {
                                    // Each message keeps its role, actor, time and content.
                                    mapOf("role" to it.role, "who" to it.actor, "at" to it.at, "said" to it.content)
                                },
                        ),
                    )
                }
            }
        }
    }

    /**
     * Runs [read] in the target workspace as the agent, on an empty security context, and puts the
     * request's own authentication back afterwards.
     */
    private fun reading(
        target: Long,
        agent: Agent,
        read: () -> String,
    ): String {
        // The caller's context is saved so it can be put back whatever happens inside.
        val before = SecurityContextHolder.getContext()
        // An empty context means the read runs without the request's own authentication;
        // access.actingIn is what decides how the read is carried out in the target.
        SecurityContextHolder.setContext(SecurityContextHolder.createEmptyContext())
        try {
            // The agent's name is passed as the one acting in the target workspace.
            return access.actingIn(target, agent.name) { read() }
        } finally {
            // This sits in finally, so the caller's authentication comes back even when the read
            // throws; the exception then reaches run's catch.
            SecurityContextHolder.setContext(before)
        }
    }

    /** The scope the agent reads the target workspace in. */
    private fun scopeOf(target: Long, agent: Agent): OrknuxScope = OrknuxScope(target, false, actor = agent.name)

    /**
     * Admin reads default to the page-rows setting rather than the workspace-rows default, but
     * share the same tuned maximum.
     */
    private fun adminRead(
        tool: AdminWorkspaceTool,
        arguments: String,
    ): String {
        val limit = (number(arguments, "limit")?.toInt() ?: tuning.get(Tunable.ADMIN_WORKSPACE_PAGE_ROWS_DEFAULT))
            .coerceIn(1, tuning.get(Tunable.ADMIN_WORKSPACE_ROWS_MOST))
        // Every admin API is called under the reader's administrator authentication set up in
        // asAdministrator.
        val answer: Any? = asAdministrator {
            when (tool) {
                // Each answer is wrapped in a named field, so the result is a JSON object that
                // sealed can scrub.
                AdminWorkspaceTool.DOCTOR -> mapOf("checks" to doctorApi.doctor())
                AdminWorkspaceTool.ROLES -> mapOf("roles" to roleApi.roles())
                AdminWorkspaceTool.MONITORING -> mapOf("components" to monitoringApi.components())
                AdminWorkspaceTool.TEMPLATES -> mapOf("templates" to templateApi.componentTemplates(null))
                AdminWorkspaceTool.PLUGINS -> mapOf("plugins" to pluginApi.plugins())
                // All matching users are fetched, and only the first limit are kept.
                AdminWorkspaceTool.USERS -> mapOf("users" to userApi.users(text(arguments, "search")).take(limit))

                // Arguments are passed positionally: workspace filter, page 0, limit, search and
                // days; the null slots are left unset.
                AdminWorkspaceTool.AUDIT ->
                    auditApi.workspaceAudit(
                        number(arguments, "workspaceId"),
                        0,
                        limit,
                        text(arguments, "search"),
                        null,
                        null,
                        number(arguments, "days")?.toInt(),
                        null,
                        null,
                    )

                // Both dates are passed as given text; an absent date is null and is left to the
                // report's own default.
                AdminWorkspaceTool.REPORTS ->
                    usageApi.usageReport(
                        UsageReportFilter(text(arguments, "from"), text(arguments, "to")),
                        0,
                        limit,
                        null,
                        null,
                    )
            }
        }
        // The answer is serialised here and then scrubbed and masked by sealed in run.
        return mapper.writeValueAsString(answer)
    }

    /**
     * Runs [block] authenticated as the reader with the administrator role, and puts the request's own
     * authentication back afterwards.
     */
    private fun <T> asAdministrator(block: () -> T): T {
        // The caller's context is saved so it can be restored after the block.
        val before = SecurityContextHolder.getContext()
        // A fresh context is used, so the caller's own authentication is not altered.
        val context = SecurityContextHolder.createEmptyContext()
        context.authentication =
            UsernamePasswordAuthenticationToken.authenticated(
                READER,
                null,
                listOf(SimpleGrantedAuthority(security.adminRole)),
            )
        // From here until finally, code reading the security context sees READER with the
        // configured admin role.
        SecurityContextHolder.setContext(context)
        try {
            // The block's value is returned only after finally has restored the context.
            return block()
        } finally {
            // This runs on both success and exception, so the administrator authentication does
            // not outlive the block.
            SecurityContextHolder.setContext(before)
        }
    }

    /**
     * Takes the dropped fields out of an answer that is a JSON object or array, then masks every secret
     * this installation knows in what is left. An answer that is not a structure is masked as the text it is.
     */
    private fun sealed(answer: String): String {
        // Text that is not JSON parses to null here instead of throwing.
        val node = runCatching { mapper.readTree(answer) }.getOrNull()
        // Only objects and arrays are scrubbed; JSON scalars and plain text pass on unchanged to
        // masking.
        val scrubbedText = if (node != null && (node.isObject || node.isArray)) mapper.writeValueAsString(scrubbed(node)) else answer
        // Secrets are masked by value after the fields are dropped, so a secret under a field name
        // not in DROPPED is still hidden.
        return secrets.masked(scrubbedText)
    }

    /** A copy of [node] without the fields named in [DROPPED], at any depth. */
    private fun scrubbed(node: JsonNode): JsonNode =
        when {
            // A new object is built, rather than fields being removed from the input node.
            node.isObject -> {
                val out = mapper.createObjectNode()
                // Key order is kept.
                for ((key, value) in node.properties()) {
                    // Keys are compared lower-cased. For example, "apiKey" and "APIKEY" both
                    // become "apikey" and are dropped, while "myToken" is kept and left to value
                    // masking.
                    if (key.lowercase() !in DROPPED) out[key] = scrubbed(value)
                }
                out
            }

            // Array elements are scrubbed one by one, so credentials nested in lists of objects
            // are dropped too.
            node.isArray -> {
                val out = mapper.createArrayNode()
                for (it in node) out.add(scrubbed(it))
                // Array length and order are unchanged.
                out
            }

            else -> node
        }

    /**
     * Every refusal has the shape {"error": ...}, the same shape list checks for in the parts
     * answer.
     */
    private fun refuse(says: String): String = mapper.writeValueAsString(mapOf("error" to says))

    /** Keeps of the arguments only the named ones that were given and are not null. */
    private fun only(
        arguments: String,
        vararg names: String,
    ): String {
        // Unparseable arguments give an empty object rather than a failure.
        val given = runCatching { mapper.readTree(arguments) }.getOrNull()
        val out = mapper.createObjectNode()
        for (name in names) {
            // A name that is missing or explicitly null is skipped, so the tool sees no key at
            // all.
            val node = given?.get(name)?.takeIf { !it.isNull } ?: continue
            out[name] = node
        }
        return out.toString()
    }

    /**
     * Same as the other only, but it always sets "limit" to the given value, which overrides any
     * limit the model sent.
     */
    private fun only(
        arguments: String,
        limit: Int,
        vararg names: String,
    ): String {
        // The filtered text is parsed back into an object so the limit can be put on it.
        val out = mapper.readTree(only(arguments, *names)) as ObjectNode
        out.put("limit", limit)
        return out.toString()
    }

    /** The named argument as trimmed text, or null when it is missing, blank, or not a string or number. */
    private fun text(
        arguments: String,
        name: String,
    ): String? {
        // Parse failures and absent names end as null: path gives a missing node, which is neither
        // text nor a number.
        val value = runCatching { mapper.readTree(arguments).path(name) }.getOrNull() ?: return null
        val raw = when {
            // String values are taken as they are.
            value.isString -> value.stringValue()
            // Numbers become their text, so {"id": 7} and {"id": "7"} read alike.
            value.isNumber -> value.asString()
            else -> null
        }
        // Blank and whitespace-only values count as absent.
        return raw?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Goes through text, so "12" and 12 give 12, while 12.5 or "abc" give null and callers fall
     * back to their default.
     */
    private fun number(
        arguments: String,
        name: String,
    ): Long? = text(arguments, name)?.toLongOrNull()

    /**
     * NAMES, built from these constants and the enum, is what handles checks.
     */
    companion object {
        /** Lists the workspaces that may be read, and what may be read in them. */
        const val WORKSPACES = "admin_workspaces"

        /** Lists one kind of thing in one of those workspaces. */
        const val LIST = "admin_workspace_list"

        /** Reads one thing in one of those workspaces, whole. */
        const val READ = "admin_workspace_read"

        private const val WORKSPACE = "workspace"
        private const val KIND = "kind"
        private const val ID = "id"
        // The principal name that asAdministrator authenticates admin reads under.
        private const val READER = "admin-workspace-reader"

        // Used only for failed tool calls in run.
        private val log = LoggerFactory.getLogger(AdminWorkspaceTools::class.java)

        /** The reading tools, off entirely for a workspace given nothing to read. */
        private val READERS = setOf(WORKSPACES, LIST, READ)

        /**
         * Field names, lower-cased, that are never sent on: credentials and icons. A secret under any other
         * name is still masked by value.
         */
        private val DROPPED =
            setOf(
                "secret", "secrets", "password", "passphrase",
                "keypassphrase", "apikey", "apptoken", "usertoken", "accesstoken", "refreshtoken",
                "token", "privatekey", "clientsecret", "webhookpath", "webhooksecret",
                "icon", "icondark",
            )

        /** The admin tools' shared row limit; replaced by one with the tuned numbers when the specs are built. */
        private val LIMIT =
            ToolParameterSpec(
                "limit",
                "How many rows to return; 50 by default, 100 at most.",
                required = false,
            )

        /** The shape every admin tool shares: it only reads, and says so to the model too. */
        private fun admin(
            tool: AdminWorkspaceTool,
            description: String,
            summary: String,
            parameters: List<ToolParameterSpec> = emptyList(),
        ) = ToolSpec(
            tool.toolName,
            "$description Read only.",
            parameters = parameters,
            summary = summary,
            readOnly = true,
        )

        // One spec per admin tool. Those that take a limit list the LIMIT placeholder, which specs
        // replaces by identity with the tuned one.
        private val ADMIN_SPECS: Map<AdminWorkspaceTool, ToolSpec> =
            mapOf(
                AdminWorkspaceTool.REPORTS to
                    admin(
                        AdminWorkspaceTool.REPORTS,
                        "The installation's usage report, as Admin > Reports draws it: tokens and cost per person, over a period.",
                        "Reads the installation's usage report.",
                        listOf(
                            ToolParameterSpec("from", "The first day, as YYYY-MM-DD; the report's own default if left out.", required = false),
                            ToolParameterSpec("to", "The last day, as YYYY-MM-DD.", required = false),
                            LIMIT,
                        ),
                    ),
                AdminWorkspaceTool.DOCTOR to
                    admin(
                        AdminWorkspaceTool.DOCTOR,
                        "The installation's health checks, as Admin > Doctor draws them: each check, whether it passed, and what to do about it.",
                        "Reads the installation's health checks.",
                    ),
                AdminWorkspaceTool.ROLES to
                    admin(
                        AdminWorkspaceTool.ROLES,
                        "The roles this installation defines, with what each lets somebody do and which directory names grant it.",
                        "Reads the installation's roles.",
                    ),
                AdminWorkspaceTool.MONITORING to
                    admin(
                        AdminWorkspaceTool.MONITORING,
                        "What Admin > Monitoring shows: each component the server depends on and whether it is answering.",
                        "Reads the installation's monitoring.",
                    ),
                AdminWorkspaceTool.TEMPLATES to
                    admin(
                        AdminWorkspaceTool.TEMPLATES,
                        "The component templates published to the whole installation.",
                        "Reads the installation's component templates.",
                    ),
                AdminWorkspaceTool.PLUGINS to
                    admin(
                        AdminWorkspaceTool.PLUGINS,
                        "The plugins installed on this installation, with what each declares and the permissions it was granted.",
                        "Reads the installation's plugins.",
                    ),
                AdminWorkspaceTool.AUDIT to
                    admin(
                        AdminWorkspaceTool.AUDIT,
                        "The installation's audit log, newest first: who changed what, in which workspace.",
                        "Reads the installation's audit log.",
                        listOf(
                            ToolParameterSpec("workspaceId", "Only this workspace's entries.", required = false),
                            ToolParameterSpec("search", "Only entries mentioning this.", required = false),
                            ToolParameterSpec("days", "Only the last this many days.", required = false),
                            LIMIT,
                        ),
                    ),
                AdminWorkspaceTool.USERS to
                    admin(
                        AdminWorkspaceTool.USERS,
                        "The people this installation knows, with the roles each holds and when they last signed in.",
                        "Reads the installation's users.",
                        listOf(
                            ToolParameterSpec("search", "Only people whose name matches this.", required = false),
                            LIMIT,
                        ),
                    ),
            )

        // The three reading tools plus every admin tool's name; run dispatches exactly these
        // names.
        val NAMES: Set<String> = READERS + AdminWorkspaceTool.entries.map { it.toolName }
    }
}
