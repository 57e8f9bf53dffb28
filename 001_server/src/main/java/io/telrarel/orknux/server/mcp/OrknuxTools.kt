package io.telrarel.orknux.server.mcp

import io.telrarel.orknux.connector.model.ToolCall
import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.action.WorkflowFunctionRepository
import io.telrarel.orknux.server.action.typeScriptType
import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.agent.AgentRepository
import io.telrarel.orknux.server.chat.ToolShed
import io.telrarel.orknux.server.llm.LlmSessionEventRepository
import io.telrarel.orknux.server.llm.LlmSessionRepository
import io.telrarel.orknux.server.llm.SessionVisibility
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.research.ResearchRepository
import io.telrarel.orknux.server.workflow.WorkspaceWorkflowRepository
import io.telrarel.orknux.workflow.execution.WorkflowExecutionRepository
import org.springframework.context.annotation.Lazy
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.stereotype.Service
import tools.jackson.databind.ObjectMapper

/**
 * The `orknux_*` tools that reach into Orknux itself, as one: each offered within an [OrknuxScope]
 * (a workspace, and whether the caller may change it) and run in it. Here: the manual's tools,
 * the workspace's functions listed and read, the diagram, document, sheet, wireframe, file, workflow and skill tools,
 * and the workspace's sessions, agents, workflows, runs and researches read.
 */
@Service
class OrknuxTools(
    private val manual: ManualTools,
    private val functions: WorkflowFunctionRepository,
    private val mapper: ObjectMapper,
    @Lazy private val diagrams: DiagramTools,
    @Lazy private val documents: DocumentTools,
    @Lazy private val sheets: SheetTools,
    @Lazy private val files: FileTools,
    @Lazy private val workflowBuild: WorkflowBuildTools,
    @Lazy private val skills: SkillTools,
    private val sessions: LlmSessionRepository,
    private val events: LlmSessionEventRepository,
    private val visibility: SessionVisibility,
    private val agents: AgentRepository,
    private val workflows: WorkspaceWorkflowRepository,
    private val executions: WorkflowExecutionRepository,
    @Lazy private val wireframes: WireframeTools,
    private val access: WorkspaceAccess,
    private val researches: ResearchRepository,
) {
    /**
     * The tools as an agent with Orknux access holds them in its [session], less the ones it hides,
     * run as the agent in its workspace; null for an agent without Orknux access.
     */
    fun shed(agent: Agent, session: Long?): ToolShed? = if (!agent.orknuxAccess) null else object : ToolShed {
        // An agent's scope may always write. The session is carried so session visibility is
        // judged as this agent's session.
        private val scope = OrknuxScope(agent.workspaceId, mayWrite = true, actor = agent.name, session = session)
        // Hidden tools are neither offered nor claimed by handles(), so a call to one falls to the
        // next tool shed.
        override fun specs() = this@OrknuxTools.specs(scope).filterNot { it.name in agent.hiddenTools }
        override fun handles(name: String) = specs().any { it.name == name }
        // The tool runs as the agent in the agent's own workspace, whoever triggered it.
        override fun run(call: ToolCall) = access.actingIn(agent.workspaceId, agent.name) { this@OrknuxTools.run(scope, call.name, call.arguments) }
    }

    fun specs(scope: OrknuxScope): List<ToolSpec> = manual.specs() + listOf(
        ToolSpec(FUNCTIONS, "The workspace's functions: each one's id, name, language and signature.", emptyList(), readOnly = true),
        ToolSpec(
            FUNCTION,
            "One of the workspace's functions, whole: its description, parameters, return type, imports and code.",
            listOf(ToolParameterSpec("function", "The function's id or name.", required = true)),
            readOnly = true,
        ),
    ) + reading() + diagrams.specs(scope) + documents.specs(scope) + sheets.specs(scope) + wireframes.specs(scope) + files.specs(scope) + workflowBuild.specs(scope) + skills.specs(scope)

    /** The workspace's own things, read: sessions, agents, workflows, their runs and researches. */
    private fun reading(): List<ToolSpec> = listOf(
        ToolSpec(
            SESSIONS, "The workspace's agent sessions you may read, newest first: each one's id, key, title and when it began.",
            listOf(
                ToolParameterSpec("search", "Only sessions whose key holds this.", required = false),
                ToolParameterSpec("limit", "How many at most.", required = false, mapOf("type" to "integer")),
            ),
            readOnly = true,
        ),
        ToolSpec(
            SESSION, "One session's transcript: what was said, the tool calls and notes, in order, from after a line's id.",
            listOf(
                ToolParameterSpec("id", "The session's id, from $SESSIONS.", required = true, mapOf("type" to "integer")),
                ToolParameterSpec("after", "Only lines after this line id.", required = false, mapOf("type" to "integer")),
                ToolParameterSpec("limit", "How many lines at most.", required = false, mapOf("type" to "integer")),
            ),
            readOnly = true,
        ),
        ToolSpec(AGENTS, "The workspace's agents: each one's id, name, type, description and whether it is on.", emptyList(), readOnly = true),
        ToolSpec(
            AGENT, "One agent, whole: its prompt, model and what it is granted.",
            listOf(ToolParameterSpec("agent", "The agent's id or name.", required = true)),
            readOnly = true,
        ),
        ToolSpec(WORKFLOWS, "The workspace's workflows: each one's id, name, description, status and whether it is on.", emptyList(), readOnly = true),
        ToolSpec(
            EXECUTIONS, "The workspace's workflow runs, newest first: each one's id, workflow, status and times.",
            listOf(
                ToolParameterSpec("status", "Only runs in this status, such as FAILED.", required = false),
                ToolParameterSpec("limit", "How many at most.", required = false, mapOf("type" to "integer")),
            ),
            readOnly = true,
        ),
        ToolSpec(
            EXECUTION, "One workflow run: its input, what it carried, its error and times.",
            listOf(ToolParameterSpec("id", "The run's id, from $EXECUTIONS.", required = true, mapOf("type" to "integer"))),
            readOnly = true,
        ),
        ToolSpec(
            RESEARCH, "One research: its question, mode, status, report, error and times.",
            listOf(ToolParameterSpec("id", "The research's id.", required = true, mapOf("type" to "integer"))),
            readOnly = true,
        ),
    )

    /** Runs the tool [name] in [scope]; what it answered, or `{"error": ...}`. */
    fun run(scope: OrknuxScope, name: String, arguments: String): String = when {
        // The first clause that claims a name runs it, in this order. A name claimed by two tool
        // groups always goes to the earlier one.
        manual.handles(name) -> manual.run(name, arguments)
        diagrams.handles(name) -> diagrams.run(scope, name, arguments)
        documents.handles(name) -> documents.run(scope, name, arguments)
        sheets.handles(name) -> sheets.run(scope, name, arguments)
        files.handles(name) -> files.run(scope, name, arguments)
        workflowBuild.handles(name) -> workflowBuild.run(scope, name, arguments)
        skills.handles(name) -> skills.run(scope, name, arguments)
        name == SESSIONS -> sessions(scope, arguments)
        name == SESSION -> session(scope, arguments)
        name == AGENTS -> mapper.writeValueAsString(
            agents.findByWorkspaceId(scope.workspaceId, Sort.by("name")).filter { !it.temporary }.map {
                mapOf("id" to it.id, "name" to it.name, "type" to it.type.name, "description" to it.description, "enabled" to it.enabled)
            },
        )
        name == AGENT -> agent(scope, arguments)
        name == WORKFLOWS -> mapper.writeValueAsString(
            workflows.findByWorkspaceId(scope.workspaceId).filter { !it.workflow.hidden }.sortedBy { it.workflow.name }.map {
                mapOf(
                    "id" to it.workflow.id, "name" to it.workflow.name, "description" to it.workflow.description,
                    "status" to it.workflow.status.name, "enabled" to it.enabled, "lastRunAt" to it.lastRunAt?.toString(),
                )
            },
        )
        name == EXECUTIONS -> executions(scope, arguments)
        name == EXECUTION -> {
            val id = number(arguments, "id")
            // A run from another workspace is answered exactly as a missing one.
            val run = id?.let { executions.findById(it).orElse(null) }?.takeIf { it.workspaceId == scope.workspaceId }
            if (run == null) error("This workspace has no workflow run ${id ?: ""}; $EXECUTIONS lists them.")
            else mapper.writeValueAsString(execution(run) + mapOf("input" to run.input, "carried" to run.carried, "error" to run.error))
        }
        name == RESEARCH -> {
            val id = number(arguments, "id")
            val research = id?.let { researches.findById(it).orElse(null) }?.takeIf { it.workspaceId == scope.workspaceId }
            if (research == null) error("This workspace has no research ${id ?: ""}.")
            else mapper.writeValueAsString(
                mapOf(
                    "id" to research.id, "question" to research.question, "mode" to research.modeName, "status" to research.status.name,
                    "report" to research.result, "error" to research.error, "startedAt" to research.startedAt.toString(),
                    "finishedAt" to research.finishedAt?.toString(),
                ),
            )
        }
        wireframes.handles(name) -> wireframes.run(scope, name, arguments)
        name == FUNCTIONS -> mapper.writeValueAsString(
            functions.findByWorkspaceId(scope.workspaceId).sortedBy { it.name }.map {
                mapOf("id" to it.id, "name" to it.name, "language" to it.language.spoken, "signature" to signature(it))
            },
        )
        name == FUNCTION -> {
            // The function may be given as a JSON number or a string. A number is turned into its
            // digits so it can match an id.
            val asked = runCatching { mapper.readTree(arguments.ifBlank { "{}" }) }.getOrNull()?.path("function")
            val said = asked?.let { if (it.isNumber) it.asLong().toString() else it.asString("") }.orEmpty().trim()
            // Id and name are tested together on each function, so the first function in list
            // order matching either one wins.
            val function = functions.findByWorkspaceId(scope.workspaceId).firstOrNull { it.id.toString() == said || it.name == said }
            if (function == null) {
                error("This workspace has no function \"$said\"; $FUNCTIONS lists them.")
            } else {
                mapper.writeValueAsString(
                    mapOf(
                        "id" to function.id, "name" to function.name, "description" to function.description,
                        "language" to function.language.spoken, "signature" to signature(function),
                        "imports" to function.imports.map { it.importName },
                        "code" to (function.typescript ?: function.code),
                    ),
                )
            }
        }
        else -> error("There is no tool called $name here")
    }

    private fun sessions(scope: OrknuxScope, arguments: String): String {
        // What may be read depends on the scope's session; a caller with no session passes null.
        val reader = visibility.reader(scope.session)
        val found = sessions.search(
            scope.workspaceId, text(arguments, "search").orEmpty(), false, reader.everyone, reader.person, reader.chat,
            PageRequest.of(0, limit(arguments), Sort.by(Sort.Direction.DESC, "id")),
        )
        return mapper.writeValueAsString(
            found.content.map {
                mapOf("id" to it.id, "key" to it.sessionKey, "title" to it.title, "createdAt" to it.createdAt.toString())
            },
        )
    }

    private fun session(scope: OrknuxScope, arguments: String): String {
        val id = number(arguments, "id")
        // A session from another workspace, or one this reader may not read, is answered just as a
        // missing one.
        val session = id?.let { sessions.findById(it).orElse(null) }
            ?.takeIf { it.workspaceId == scope.workspaceId && visibility.mayRead(it, visibility.reader(scope.session)) }
            ?: return error("This workspace has no session ${id ?: ""} that you may read; $SESSIONS lists them.")
        val lines = events.findBySessionIdAndIdGreaterThanOrderByIdAsc(requireNotNull(session.id), number(arguments, "after") ?: 0)
            .take(limit(arguments))
        return mapper.writeValueAsString(
            mapOf(
                "id" to session.id, "key" to session.sessionKey, "title" to session.title,
                "lines" to lines.map {
                    mapOf("id" to it.id, "at" to it.at.toString(), "kind" to it.kind.name, "actor" to it.actor, "content" to it.content, "result" to it.result)
                },
            ),
        )
    }

    private fun agent(scope: OrknuxScope, arguments: String): String {
        // The agent may be named by a string or by a JSON number. The number is matched against
        // the id as its digits.
        val said = text(arguments, "agent") ?: number(arguments, "agent")?.toString().orEmpty()
        val agent = agents.findByWorkspaceId(scope.workspaceId, Sort.by("id")).firstOrNull { it.id.toString() == said || it.name == said }
            ?: return error("This workspace has no agent \"$said\"; $AGENTS lists them.")
        return mapper.writeValueAsString(
            mapOf(
                "id" to agent.id, "name" to agent.name, "type" to agent.type.name, "description" to agent.description,
                "enabled" to agent.enabled, "systemPrompt" to agent.systemPrompt, "modelId" to agent.modelId,
                "tools" to agent.tools, "mcpServers" to agent.mcpServers, "connections" to agent.connections,
                "memoryCatalogs" to agent.memoryCatalogs, "skillCatalogs" to agent.skillCatalogs, "agents" to agent.agents,
            ),
        )
    }

    private fun executions(scope: OrknuxScope, arguments: String): String {
        // Upper-cased, so "failed" matches FAILED.
        val status = text(arguments, "status")?.uppercase()
        // Every workflow of the workspace is asked, hidden ones included. Each gives at most MOST
        // runs, so a run past that first page is never seen. With 3 workflows, up to 300 runs are
        // filtered, sorted by start time and cut to the limit.
        val runs = workflows.findByWorkspaceId(scope.workspaceId).flatMap {
            executions.findByWorkspaceIdAndWorkflowId(scope.workspaceId, requireNotNull(it.workflow.id), PageRequest.of(0, MOST)).content
        }
        return mapper.writeValueAsString(
            runs.filter { status == null || it.status.name == status }.sortedByDescending { it.startedAt }.take(limit(arguments)).map(::execution),
        )
    }

    private fun execution(run: io.telrarel.orknux.workflow.execution.WorkflowExecution): Map<String, Any?> = mapOf(
        "id" to run.id, "workflowId" to run.workflowId, "workflow" to run.workflowName, "status" to run.status.name,
        "trigger" to run.trigger.name, "startedBy" to run.startedBy, "startedAt" to run.startedAt.toString(),
        "finishedAt" to run.finishedAt?.toString(),
    )

    /**
     * Unparseable arguments give null, so every lookup from them gives null.
     */
    private fun asked(arguments: String) = runCatching { mapper.readTree(arguments.ifBlank { "{}" }) }.getOrNull()

    /**
     * A value that is not a string, or is blank, gives null.
     */
    private fun text(arguments: String, key: String): String? =
        asked(arguments)?.path(key)?.takeIf { it.isString }?.asString()?.trim()?.ifEmpty { null }

    /**
     * Accepts a JSON number or a numeric string such as "42". Any other string gives null.
     */
    private fun number(arguments: String, key: String): Long? = asked(arguments)?.path(key)?.let {
        if (it.isNumber) it.asLong() else it.takeIf { node -> node.isString }?.asString()?.trim()?.toLongOrNull()
    }

    /** The limit asked for, 1 to [MOST]; [MOST] when not said. */
    private fun limit(arguments: String): Int = (number(arguments, "limit") ?: MOST.toLong()).coerceIn(1, MOST.toLong()).toInt()

    private fun signature(function: io.telrarel.orknux.server.action.WorkflowFunction): String =
        "${function.name}(${function.params.joinToString(", ") { "${it.name}: ${typeScriptType(it.type)}" }}): ${typeScriptType(function.returnType)}"

    /**
     * The `{"error": ...}` shape is what McpAPI reads as a failed call.
     */
    private fun error(text: String): String = mapper.writeValueAsString(mapOf("error" to text))

    companion object {
        const val FUNCTIONS = "orknux_functions"
        const val FUNCTION = "orknux_function"
        const val SESSIONS = "orknux_sessions"
        const val SESSION = "orknux_session"
        const val AGENTS = "orknux_agents"
        const val AGENT = "orknux_agent"
        const val WORKFLOWS = "orknux_workflows"
        const val EXECUTIONS = "orknux_executions"
        const val EXECUTION = "orknux_execution"
        const val RESEARCH = "orknux_research"
        // This is both the page size per workflow and the cap on any limit.
        private const val MOST = 100
    }
}
