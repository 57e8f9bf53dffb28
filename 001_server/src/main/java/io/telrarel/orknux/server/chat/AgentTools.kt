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
import io.telrarel.orknux.server.box.BoxTools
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
 * [McpToolCaller] reads them) and the workspace's code tools it names, less those it hides. It
 * offers them to a model and runs the calls the model makes of them.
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
) {
    private val log = LoggerFactory.getLogger(javaClass)

    /**
     * The agent's tools for one request: the ones it requires first and the rest after them, all
     * carried under no [ceiling]; under one, what is beyond it is left to be found.
     */
    fun offeringFor(agent: Agent, ceiling: Int?, session: Long?): Offering {
        val all = specsFor(agent).sortedByDescending { it.name in agent.requiredTools }
        if (ceiling == null || all.size <= ceiling) return Offering(all, emptyList())
        return Offering(all.take(ceiling), all.drop(ceiling))
    }

    /** Every tool of the agent's own, not hidden. */
    fun specsFor(agent: Agent): List<ToolSpec> = (mcpSpecs(agent) + customSpecs(agent) + boxSpecs(agent)).filter { it.name !in agent.hiddenTools }

    /** Whether [name] is one of the agent's own tools. */
    fun handles(agent: Agent, name: String): Boolean =
        caller.resolve(agent.workspaceId, agent.mcpServers, name) != null || (name in agent.tools && custom.findByWorkspaceIdAndName(agent.workspaceId, name) != null) ||
            (boxes.offered(agent) && boxes.handles(name))

    /** Runs [call] of one of the agent's own tools; what it said, or `{"error": ...}`. */
    fun run(agent: Agent, call: ToolCall, session: Long?): String {
        if (call.name in agent.hiddenTools) return error("You hold no tool called ${call.name}")
        if (caller.resolve(agent.workspaceId, agent.mcpServers, call.name) != null) return caller.call(agent.workspaceId, agent.mcpServers, call)
        if (boxes.offered(agent) && boxes.handles(call.name)) return boxes.run(agent, call.name, call.arguments, session)
        if (call.name in agent.tools) custom.findByWorkspaceIdAndName(agent.workspaceId, call.name)?.let { return runCode(it, call, session) }
        return error("You hold no tool called ${call.name}")
    }

    /** Runs a code tool: its declared parameters from the call's arguments, in order, then the workspace variables it reads. */
    private fun runCode(tool: AgentTool, call: ToolCall, session: Long?): String {
        val given = runCatching { mapper.readTree(call.arguments.ifBlank { "{}" }) }.getOrNull()
            ?: return error("The arguments of ${call.name} are not JSON")
        val arguments = tool.params.map { param -> given.get(param.name)?.let { mapper.writeValueAsString(it) } ?: param.defaultJson ?: "null" }
        val result = runner.call(
            code = tool.code,
            scripts = functions.imported(tool.imports),
            workspaceId = tool.workspaceId,
            timeoutMillis = (tool.timeoutSeconds ?: ScriptTimeouts.DEFAULT_SECONDS) * 1000L,
            storeOwner = session,
            language = tool.language.script,
            arguments = arguments + functions.externals(tool.externals),
        )
        return when (result) {
            is ScriptResult.Returned -> result.json ?: "null"
            is ScriptResult.Failed -> error("${tool.name} ${result.reason}")
        }
    }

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

    /** The box tools, for an agent that holds a box's label. */
    private fun boxSpecs(agent: Agent): List<ToolSpec> = if (boxes.offered(agent)) boxes.specs() else emptyList()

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
        val properties = schema?.get("properties") as? Map<String, Any?> ?: return emptyList()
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

        /** Whether a call's [SHOW_PARAM] keeps its picture from the person. */
        fun keptFromPerson(asked: JsonNode): Boolean = asked.path(SHOW_PARAM.name).let { it.isBoolean && !it.booleanValue() }
    }
}
