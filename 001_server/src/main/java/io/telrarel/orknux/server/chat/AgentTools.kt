package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.connection.McpServerClient
import io.telrarel.orknux.connector.connection.McpServerRepository
import io.telrarel.orknux.connector.model.ToolCall
import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.action.FunctionCaller
import io.telrarel.orknux.server.action.ScriptTimeouts
import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.agent.AgentTool
import io.telrarel.orknux.server.agent.AgentToolRepository
import io.telrarel.orknux.server.agent.McpToolCaller
import io.telrarel.orknux.server.agent.PluginToolCaller
import io.telrarel.orknux.server.box.BoxTools
import io.telrarel.orknux.server.embedded.EmbeddedCapabilities
import io.telrarel.orknux.server.llm.LlmSessionStore
import io.telrarel.orknux.server.variable.VariableTools
import io.telrarel.orknux.server.workflow.SavedArtifacts
import io.telrarel.orknux.server.workspace.AdminWorkspaceTools
import io.telrarel.orknux.workflow.script.ScriptResult
import io.telrarel.orknux.workflow.script.ScriptRunner
import org.springframework.context.annotation.Lazy
import org.slf4j.LoggerFactory
import org.springframework.data.domain.Sort
import org.springframework.stereotype.Service
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * An agent's own tools: those of the MCP servers it holds (named `<server>__<tool>`, as
 * [McpToolCaller] reads them), the workspace's code tools it names, an admin workspace's tools
 * ([AdminWorkspaceTools]), [VariableTools]' two for an agent granted variables, `save_artifact` and `mcp_status` ([McpStatusTools]) where granted, and, for an
 * agent that may ask for tools, [GrantRequestTools]' two, less those it hides. It offers
 * them to a model and runs the calls the model makes of them.
 */
@Service
class AgentTools(
    private val servers: McpServerRepository,
    private val client: McpServerClient,
    private val caller: McpToolCaller,
    private val custom: AgentToolRepository,
    private val runner: ScriptRunner,
    private val functions: FunctionCaller,
    private val mapper: ObjectMapper,
    @Lazy private val boxes: BoxTools,
    private val pluginTools: PluginToolCaller,
    @Lazy private val embedded: EmbeddedCapabilities,
    @Lazy private val admin: AdminWorkspaceTools,
    private val artifacts: SavedArtifacts,
    private val store: LlmSessionStore,
    @Lazy private val grants: GrantRequestTools,
    private val mcpStatus: McpStatusTools,
    @Lazy private val variables: VariableTools,
) {
    private val log = LoggerFactory.getLogger(javaClass)

    /**
     * The agent's tools for one request: the ones it requires first and the rest after them, all
     * carried under no [ceiling]; under one, what is beyond it is left to be found.
     */
    fun offeringFor(agent: Agent, ceiling: Int?, session: Long?): Offering {
        // Sorting on a Boolean descending puts the required tools first, and the stable sort keeps
        // each group's order. With tools [a, b, c] and b required, the order is [b, a, c].
        val all = specsFor(agent, session).sortedByDescending { it.name in agent.requiredTools }
        // Under a ceiling of 2 with 5 tools, the first 2 are offered and the other 3 are left to
        // be found.
        if (ceiling == null || all.size <= ceiling) return Offering(all, emptyList())
        return Offering(all.take(ceiling), all.drop(ceiling))
    }

    /** Every tool of the agent's own, not hidden. */
    fun specsFor(agent: Agent, session: Long? = null): List<ToolSpec> = (mcpSpecs(agent) + customSpecs(agent) + boxSpecs(agent) + pluginTools.specsFor(agent) + embeddedSpecs(agent) + admin.specsFor(agent) + artifactSpecs(agent) +
        (if (grants.offered(agent, session)) GrantRequestTools.SPECS else emptyList()) + statusSpecs(agent) + variableSpecs(agent)).filter { it.name !in agent.hiddenTools }

    /** Whether [name] is one of the agent's own tools. */
    fun handles(agent: Agent, name: String): Boolean =
        caller.resolve(agent.workspaceId, agent.mcpServers, name) != null || (name in agent.tools && custom.findByWorkspaceIdAndName(agent.workspaceId, name)?.enabled == true) ||
            (boxes.offered(agent) && boxes.handles(name)) || pluginTools.handles(agent, name) ||
            embeddedSpecs(agent).any { it.name == name } || (admin.handles(name) && admin.namesFor(agent.workspaceId).contains(name)) ||
            artifactSpecs(agent).any { it.name == name } || (grants.handles(name) && grants.offered(agent)) || statusSpecs(agent).any { it.name == name } ||
            (variables.offered(agent) && variables.handles(name))

    /** Runs [call] of one of the agent's own tools; what it said, or `{"error": ...}`. */
    fun run(agent: Agent, call: ToolCall, session: Long?): String {
        // A hidden name is refused with the same text as an unknown one, so hiding cannot be told
        // apart from not holding.
        if (call.name in agent.hiddenTools) return error("You hold no tool called ${call.name}")
        // The order of these checks decides which source answers a name that several could claim:
        // MCP first, variables last.
        if (caller.resolve(agent.workspaceId, agent.mcpServers, call.name) != null) return caller.call(agent.workspaceId, agent.mcpServers, call)
        if (boxes.offered(agent) && boxes.handles(call.name)) return boxes.run(agent, call.name, call.arguments, session)
        if (pluginTools.handles(agent, call.name)) return pluginTools.call(agent, call, session)
        // A code tool that is missing or switched off falls through to the next check instead of
        // answering an error.
        if (call.name in agent.tools) custom.findByWorkspaceIdAndName(agent.workspaceId, call.name)?.takeIf { it.enabled }?.let { return runCode(it, call, session) }
        if (embeddedSpecs(agent).any { it.name == call.name }) return embedded.run(call.name, call.arguments, agent.workspaceId, session)
        if (admin.handles(call.name)) return admin.run(agent, call.name, call.arguments)
        if (artifactSpecs(agent).any { it.name == call.name }) return saveArtifact(agent, call, session)
        if (grants.handles(call.name)) return grants.run(agent, call.name, call.arguments, session)
        if (statusSpecs(agent).any { it.name == call.name }) return mcpStatus.run(agent, call.arguments)
        if (variables.offered(agent) && variables.handles(call.name)) return variables.run(agent, call.name, call.arguments)
        return error("You hold no tool called ${call.name}")
    }

    /**
     * Saves the file a `save_artifact` call gives (its text, its base64 bytes, or what the session keeps
     * under its key) as one of the workspace's saved artifacts, and answers its key and link.
     */
    fun saveArtifact(agent: Agent, call: ToolCall, session: Long?): String {
        // Blank arguments read as an empty object.
        val asked = runCatching { mapper.readTree(call.arguments.ifBlank { "{}" }) }.getOrNull()
            ?: return error("The arguments of ${call.name} are not JSON")
        val name = asked.path("name").asString("")
        val description = asked.path("description").asString("")
        val key = asked.path("key").asString("").trim()
        // A key takes precedence, and content and base64 are then ignored.
        val saving = if (key.isNotEmpty()) {
            // Without a session nothing is held under any key; the store writes the error text.
            val held = session?.let { store.content(it, key) } ?: return error(store.nothingUnder(session, key))
            artifacts.upload(agent.workspaceId, agent.name, name, description, held.bytes())
        } else {
            // A missing content saves an empty text, and base64 defaults to false.
            artifacts.save(agent.workspaceId, agent.name, name, description, asked.path("content").asString(""), asked.path("base64").asBoolean(false))
        }
        return when (saving) {
            is SavedArtifacts.Saving.Refused -> error(saving.reason)
            is SavedArtifacts.Saving.Saved -> mapper.writeValueAsString(
                mapOf("id" to "SAVED-${saving.artifact.id}", "name" to saving.artifact.name, "download" to "/api/artifacts/${saving.artifact.id}"),
            )
        }
    }

    /** `save_artifact`, for an agent granted it where saving is offered. */
    private fun artifactSpecs(agent: Agent): List<ToolSpec> =
        if (BuiltInTools.granted(agent, SAVE_ARTIFACT) && artifacts.offered()) ARTIFACT_TOOLS else emptyList()

    /** `mcp_status`, for an agent granted it. */
    private fun statusSpecs(agent: Agent): List<ToolSpec> = if (BuiltInTools.granted(agent, McpStatusTools.STATUS)) listOf(mcpStatus.spec) else emptyList()

    /** `variable_list` and `variable_get`, for an agent granted a secret or variable catalog. */
    private fun variableSpecs(agent: Agent): List<ToolSpec> = if (variables.offered(agent)) variables.specs() else emptyList()

    /** Runs a code tool: its declared parameters from the call's arguments, in order, then the workspace variables it reads. */
    private fun runCode(tool: AgentTool, call: ToolCall, session: Long?): String {
        val given = runCatching { mapper.readTree(call.arguments.ifBlank { "{}" }) }.getOrNull()
            ?: return error("The arguments of ${call.name} are not JSON")
        // Each declared parameter, in declared order, becomes its value as JSON text, else its
        // default JSON, else the text null. Arguments that are not declared are dropped. With
        // params (a, b), arguments {"a": 1} and no default for b, this gives ["1", "null"].
        val arguments = tool.params.map { param -> given.get(param.name)?.let { mapper.writeValueAsString(it) } ?: param.defaultJson ?: "null" }
        // The timeout is given in seconds and passed on in milliseconds, so 30 becomes 30000.
        val result = runner.call(
            code = tool.code,
            scripts = functions.imported(tool.imports),
            workspaceId = tool.workspaceId,
            timeoutMillis = (tool.timeoutSeconds ?: ScriptTimeouts.DEFAULT_SECONDS) * 1000L,
            storeOwner = session,
            language = tool.language.script,
            arguments = arguments + functions.externals(tool.externals),
        )
        // A null result becomes the text null, so the model always gets an answer.
        return when (result) {
            is ScriptResult.Returned -> result.json ?: "null"
            is ScriptResult.Failed -> error("${tool.name} ${result.reason}")
        }
    }

    /**
     * Servers are read in name order, and only those the agent holds. A server whose listing fails
     * adds no tools instead of failing the whole list. Each tool is named by the server's slug,
     * the separator, then its own name, the form McpToolCaller reads back.
     */
    private fun mcpSpecs(agent: Agent): List<ToolSpec> =
        servers.findByWorkspaceId(agent.workspaceId, Sort.by("name")).filter { it.name in agent.mcpServers }.flatMap { server ->
            runCatching { client.tools(server) }.onFailure { log.info("MCP server {} lists no tools: {}", server.name, it.message) }.getOrDefault(emptyList())
                .map { tool ->
                    ToolSpec(
                        name = McpToolCaller.slug(server) + McpToolCaller.SEPARATOR + tool.name(),
                        description = tool.description() ?: tool.name(),
                        parameters = parametersOf(tool.inputSchema()),
                        readOnly = tool.annotations()?.readOnlyHint() == true,
                    )
                }
        }

    /** The built-in tools (`xml_query`, `http_request`, ...) the agent names among its tools. */
    private fun embeddedSpecs(agent: Agent): List<ToolSpec> = embedded.toolSpecs().filter { it.name in agent.tools }

    /** The box tools, for an agent that holds a box's label. */
    private fun boxSpecs(agent: Agent): List<ToolSpec> = if (boxes.offered(agent)) boxes.specs() else emptyList()

    /**
     * Names the agent lists that are no enabled code tool of its workspace are skipped. An
     * inputSchema that does not parse gives a tool with no parameters.
     */
    private fun customSpecs(agent: Agent): List<ToolSpec> = agent.tools.mapNotNull { name ->
        custom.findByWorkspaceIdAndName(agent.workspaceId, name)?.takeIf { it.enabled }?.let { tool ->
            ToolSpec(
                name = tool.name,
                description = tool.description ?: tool.name,
                parameters = parametersOf(runCatching { mapper.readValue(tool.inputSchema, Map::class.java) }.getOrNull()),
                summary = tool.summary,
            )
        }
    }

    /** The parameters of a JSON schema of an object: each property, required where the schema says. */
    @Suppress("UNCHECKED_CAST")
    private fun parametersOf(schema: Map<*, *>?): List<ToolParameterSpec> {
        // A schema with no map of properties gives no parameters.
        val properties = schema?.get("properties") as? Map<String, Any?> ?: return emptyList()
        // Without a required list, every parameter is optional.
        val required = (schema["required"] as? List<*>).orEmpty()
        return properties.map { (name, declared) ->
            val held = declared as? Map<String, Any?> ?: emptyMap()
            ToolParameterSpec(name, held["description"]?.toString() ?: name, name in required, held)
        }
    }

    private fun error(text: String): String = mapper.writeValueAsString(mapOf("error" to text))

    companion object {
        /** How a tool is pictured to the person: as it is listed, or as it is described whole. */
        enum class Picture { LISTED, DESCRIBED }

        /** The tool that shows the agent a picture held under a key, or fetched from an address. */
        val VIEW_TOOL = ToolSpec(
            name = "picture_view",
            description = "Shows you a picture held in this conversation's store under a key, or fetched from an address.",
            parameters = listOf(
                ToolParameterSpec("key", "The key the picture is held under", false),
                ToolParameterSpec("url", "The address of a picture to fetch and show", false),
            ),
            readOnly = true,
        )

        /** The visibility flag of a tool that answers with a picture; the model decides on every call. */
        val SHOW_PARAM = ToolParameterSpec(
            "show",
            "Decide on every call whether the person should see this picture now. false for a draft you will " +
                "look at first and may change again: they are not shown it. true for the one you mean them to see.",
            required = true,
            schema = mapOf("type" to "boolean"),
        )

        /** `validate_format`, answered by [FormatValidator]: where a text breaks the format it says it is in. */
        val VALIDATE_SPEC = ToolSpec(
            "validate_format",
            "Checks a text against its format before you hand it on: for json, whether it parses and where it breaks.",
            listOf(
                ToolParameterSpec("text", "The text to check.", required = true),
                ToolParameterSpec("format", "json, or anything else for plain text; json when left out.", required = false),
            ),
            readOnly = true,
        )

        const val SAVE_ARTIFACT = "save_artifact"

        /** The tools that keep a file as one of the workspace's saved artifacts. */
        val ARTIFACT_TOOLS = listOf(
            ToolSpec(
                SAVE_ARTIFACT,
                "Keeps a file as one of this workspace's saved artifacts (SAVED-n), with a link anybody in the workspace " +
                    "can open. Give its text as content (base64 set for bytes), or the key a tool kept it under.",
                listOf(
                    ToolParameterSpec("name", "The file's name, extension and all, like report.md.", required = true),
                    ToolParameterSpec("description", "What the file is, so that anybody finds it again.", required = true),
                    ToolParameterSpec("content", "The file's text, or its bytes as base64 with base64 set.", required = false),
                    ToolParameterSpec("base64", "Whether content is base64.", required = false, schema = mapOf("type" to "boolean")),
                    ToolParameterSpec("key", "The key (or contentKey) a tool kept the file under in this conversation, instead of content.", required = false),
                ),
                summary = "Keeps a file as a saved artifact and answers its link.",
            ),
        )

        /** Whether a call's [SHOW_PARAM] keeps its picture from the person. */
        fun keptFromPerson(asked: JsonNode): Boolean = asked.path(SHOW_PARAM.name).let { it.isBoolean && !it.booleanValue() }
    }
}
