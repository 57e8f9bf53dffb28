package io.telrarel.orknux.server.agent

import io.telrarel.orknux.connector.model.ToolCall
import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.action.ScriptTimeouts
import io.telrarel.orknux.server.plugin.PluginCapabilities
import io.telrarel.orknux.server.plugin.PluginDeclarations
import io.telrarel.orknux.server.plugin.PluginOverrides
import io.telrarel.orknux.server.plugin.PluginParameters
import io.telrarel.orknux.server.plugin.PluginPermissions
import io.telrarel.orknux.server.plugin.PluginRateLimits
import io.telrarel.orknux.server.plugin.PluginRepository
import io.telrarel.orknux.server.plugin.PluginSources
import io.telrarel.orknux.server.plugin.PluginToolView
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.workflow.script.PluginRunner
import io.telrarel.orknux.workflow.script.ScriptResult
import java.time.Duration
import org.springframework.stereotype.Component
import tools.jackson.databind.ObjectMapper

/**
 * The tools enabled plugins declare, as agents hold them: named `<plugin key>_<tool>` among the
 * agent's tools, and run through the plugin's code with the workspace's parameters for it.
 */
@Component
class PluginToolCaller(
    private val plugins: PluginRepository,
    private val declarations: PluginDeclarations,
    private val parameters: PluginParameters,
    private val permissions: PluginPermissions,
    private val capabilities: PluginCapabilities,
    private val sources: PluginSources,
    private val runner: PluginRunner,
    private val timeouts: ScriptTimeouts,
    private val mapper: ObjectMapper,
    private val tuning: Tuning,
    private val overrides: PluginOverrides,
) {
    /** Every enabled plugin's tools. */
    fun all(): List<ToolSpec> = plugins.enabledToolDeclarations().flatMap { plugin ->
        declarations.readTools(plugin.declaredTools).map { spec("${plugin.key}_${it.name}", it) }
    }

    /** The plugin tools the agent holds. */
    fun specsFor(agent: Agent): List<ToolSpec> = all().filter { it.name in agent.tools }

    /**
     * Both checks are needed. A name the agent holds may belong to a plugin that is no longer
     * enabled, and `all()` lists only enabled plugins.
     */
    fun handles(agent: Agent, name: String): Boolean = name in agent.tools && all().any { it.name == name }

    /** Runs [call] through its plugin: the arguments in the order the tool declares them; what it returned, or `{"error": ...}`. */
    fun call(agent: Agent, call: ToolCall, session: Long?): String {
        // The prefix match only picks the plugin. The full name is checked exactly against that
        // plugin's declared tools next.
        val plugin = plugins.enabledToolDeclarations().firstOrNull { call.name.startsWith("${it.key}_") }
            ?.let { plugins.findByKey(it.key) } ?: return error("There is no tool called ${call.name}")
        val tool = declarations.readTools(plugin.declaredTools).firstOrNull { "${plugin.key}_${it.name}" == call.name }
            ?: return error("There is no tool called ${call.name}")
        // Blank arguments are read as an empty object. Text that is not JSON, or parses to null,
        // is refused before anything runs.
        val given = runCatching { mapper.readTree(call.arguments.ifBlank { "{}" }) }.getOrNull() ?: return error("The arguments of ${call.name} are not JSON")
        // The arguments follow declared order: each given value re-serialized as JSON, otherwise
        // the default, otherwise the text `null`. Keys the tool does not declare are dropped. For
        // example, params (`q`, `limit` with default `"10"`) and `{"q":"x"}` give `["\"x\"",
        // "10"]`.
        val arguments = tool.params.map { param -> given.get(param.name)?.let { mapper.writeValueAsString(it) } ?: param.default ?: "null" }
        // A call that failed on a host's rate limit waits the limit out and is made again, as a model call's is.
        return PluginRateLimits.waitedOut(
            longest = Duration.ofSeconds(tuning[Tunable.MODEL_RETRY_AFTER_LONGEST_SECONDS].toLong()),
            attempts = tuning[Tunable.MODEL_RETRY_AFTER_ATTEMPTS],
            failed = { it.trimStart().startsWith("{\"error\"") },
            said = { answer, _, _ -> answer },
        ) {
            // Every attempt runs the plugin again with the same arguments. Source, settings,
            // permissions and libraries are fetched anew on each attempt.
            val result = runner.call(
                source = overrides.runnableSourceOf(plugin),
                function = tool.proxyOf ?: tool.name,
                args = arguments,
                settings = parameters.settingsFor(plugin, agent.workspaceId),
                permissions = permissions.grantedTo(plugin),
                capabilities = capabilities.grantedTo(plugin),
                workspaceId = agent.workspaceId,
                source2 = "tools:${tool.name}",
                libraries = sources.librariesOf(plugin),
                timeoutMs = timeouts.forFunction(null, agent.workspaceId),
                session = session,
            )
            // A Returned with no JSON answers the text `null`. That is not treated as failed, so
            // it is never retried.
            when (result) {
                is ScriptResult.Returned -> result.json ?: "null"
                is ScriptResult.Failed -> error("${call.name} ${result.reason}")
            }
        }
    }

    /**
     * Each parameter's name doubles as its description, and its type is wrapped as a one-entry
     * schema. A tool without a description is described by its full name.
     */
    private fun spec(name: String, tool: PluginToolView): ToolSpec = ToolSpec(
        name = name,
        description = tool.description ?: name,
        parameters = tool.params.map { ToolParameterSpec(it.name, it.name, it.required, mapOf("type" to it.type)) },
    )

    /**
     * This output starts with `{"error"`, the prefix the retry check tests, so a Failed result is
     * waited out and tried again. A plugin answer that starts the same way is retried too. Errors
     * returned before the retry block are not retried.
     */
    private fun error(text: String): String = mapper.writeValueAsString(mapOf("error" to text))
}
