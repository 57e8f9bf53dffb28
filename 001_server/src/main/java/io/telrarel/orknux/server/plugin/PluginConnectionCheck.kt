package io.telrarel.orknux.server.plugin

import io.telrarel.orknux.connector.connection.CheckOutcome
import io.telrarel.orknux.connector.connection.CheckResult
import io.telrarel.orknux.connector.connection.PluginConnectionChecks
import io.telrarel.orknux.connector.connection.WorkspaceConnection
import io.telrarel.orknux.server.action.ScriptTimeouts
import io.telrarel.orknux.workflow.script.PluginRunner
import io.telrarel.orknux.workflow.script.ScriptResult
import org.springframework.stereotype.Component
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * Runs a typed connection's plugin check on demand.
 *
 * What the plugin's check receives depends on whether the connection is saved:
 *
 * * a **saved** connection is checked through its own handle;
 * * an **unsaved** connection is checked through a draft handle built from the connection as given.
 */
@Component
class PluginConnectionCheck(
    private val plugins: PluginRepository,
    private val declarations: PluginDeclarations,
    private val parameters: PluginParameters,
    private val permissions: PluginPermissions,
    private val capabilities: PluginCapabilities,
    private val sources: PluginSources,
    private val runner: PluginRunner,
    private val timeouts: ScriptTimeouts,
    private val mapper: ObjectMapper,
) : PluginConnectionChecks {

    /**
     * Returns null, not a result, whenever no check applies: the connection has no plugin type,
     * the plugin is unknown or disabled, the type is undeclared or declares no check, or no usable
     * handle exists.
     */
    override fun check(connection: WorkspaceConnection): CheckResult? {
        val kind = connection.pluginType ?: return null
        // A type like "acme/db" splits into plugin key "acme" and function "db"; with no slash the
        // name is empty and no declared type can match.
        val key = kind.substringBefore('/')
        val name = kind.substringAfter('/', "")
        val plugin = plugins.findByKey(key) ?: return null
        if (!plugin.enabled) return null
        val type = declarations.readConnectionTypes(plugin.declaredConnectionTypes, plugin.key, plugin.name)
            .firstOrNull { it.name == name } ?: return null
        if (!type.checks) return null

        // A saved connection without its own handle is not checked through a draft one.
        val handle = connection.id?.let { parameters.ownHandle(plugin, it, connection.workspaceId) }
            ?: parameters.draftHandle(plugin, connection).takeIf { connection.id == null }
            ?: return null

        // The declared type's name doubles as the plugin function to call, so renaming a type
        // changes which function runs.
        return when (val result = runner.call(
            source = sources.sourceOf(plugin),
            function = name,
            args = listOf(handle),
            settings = parameters.settingsFor(plugin, connection.workspaceId),
            permissions = permissions.grantedTo(plugin),
            capabilities = capabilities.grantedTo(plugin),
            workspaceId = connection.workspaceId,
            source2 = "connectionTypes:check",
            libraries = sources.librariesOf(plugin),
            timeoutMs = timeouts.forFunction(null, connection.workspaceId),
        )) {
            is ScriptResult.Failed -> CheckResult(CheckOutcome.FAILED, result.reason)
            is ScriptResult.Returned -> {
                // Unparseable or absent JSON is treated like a reply without "ok", so it fails
                // rather than throws.
                val said = result.json?.let { runCatching { mapper.readTree(it) }.getOrNull() }
                val ok = said?.get("ok")
                // A missing or blank message falls back to a generic one for the outcome.
                val message = said?.get("message")?.takeIf { it.isString }?.asString()?.trim()?.ifEmpty { null }
                when {
                    // Only a real JSON boolean counts; the string "true" or the number 1 still
                    // fails.
                    ok == null || !ok.isBoolean ->
                        CheckResult(CheckOutcome.FAILED, "The ${plugin.name} plugin's check answered with something other than ok")
                    // The message is used only when non-blank, so whitespace-only text gets the
                    // default.
                    ok.asBoolean() -> CheckResult(CheckOutcome.CONNECTED, message ?: "Connected")
                    else -> CheckResult(CheckOutcome.FAILED, message ?: "The ${plugin.name} plugin says this is not a ${type.label}")
                }
            }
        }
    }
}
