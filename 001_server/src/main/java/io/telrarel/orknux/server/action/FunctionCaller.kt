package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.embedded.EmbeddedCapability
import io.telrarel.orknux.server.library.ScriptLibraryRepository
import io.telrarel.orknux.server.plugin.PluginCapabilities
import io.telrarel.orknux.server.plugin.PluginOverrides
import io.telrarel.orknux.server.plugin.PluginParameters
import io.telrarel.orknux.server.plugin.PluginPermissions
import io.telrarel.orknux.server.plugin.PluginRepository
import io.telrarel.orknux.server.plugin.PluginSources
import io.telrarel.orknux.server.variable.VariableType
import io.telrarel.orknux.server.variable.WorkspaceVariableRepository
import io.telrarel.orknux.workflow.script.PluginRunner
import io.telrarel.orknux.workflow.script.ScriptModule
import io.telrarel.orknux.workflow.script.ScriptResult
import io.telrarel.orknux.workflow.script.ScriptRunner
import org.springframework.beans.factory.ObjectProvider
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import tools.jackson.databind.ObjectMapper

/**
 * Calls a function by where it comes from: a built-in one through the capability that offers it, an
 * enabled plugin's through its plugin's code (with the workspace's parameters for it and [settings]),
 * a workspace's through the script runner, handed its arguments (JSON, in the order of its params)
 * and then the values of the workspace variables it reads ([externals] unless given), with the
 * functions it imports.
 */
@Service
class FunctionCaller(
    private val runner: ScriptRunner,
    private val functions: WorkflowFunctionRepository,
    private val variables: WorkspaceVariableRepository,
    private val capabilities: ObjectProvider<EmbeddedCapability>,
    private val timeouts: ScriptTimeouts,
    private val mapper: ObjectMapper,
    private val libraries: ScriptLibraryRepository,
    private val plugins: PluginRepository,
    private val pluginRunner: PluginRunner,
    private val pluginSources: PluginSources,
    private val pluginParameters: PluginParameters,
    private val pluginPermissions: PluginPermissions,
    private val pluginCapabilities: PluginCapabilities,
    private val pluginOverrides: PluginOverrides,
) {
    /**
     * Only workspace functions get the externals and the context; built-in and plugin calls ignore
     * both. The default is read from the variables on every call, so a value changed between calls
     * is picked up.
     */
    fun call(
        function: WorkflowFunction,
        arguments: List<String>,
        context: String,
        workspaceId: Long,
        settings: Map<String, String> = emptyMap(),
        externals: List<String> = externals(function.externals.map { it.variableId }),
    ): ScriptResult = when (function.scope) {
        // The first capability in its order whose key plus "_" plus function name equals this name
        // wins; the key prefix is stripped before the call, so "mail_send" reaches capability
        // "mail" as "send".
        FunctionScope.EMBEDDED ->
            capabilities.orderedStream().toList().firstOrNull { c -> c.functions().any { "${c.key}_${it.name}" == function.name } }
                ?.let { c -> c.call(function.name.removePrefix("${c.key}_"), arguments, workspaceId, null) }
                ?: ScriptResult.Failed("is built in, and nothing here offers it", 0)
        // An unknown plugin id, a deleted plugin and a disabled one all end in the same failure,
        // with 0 as its second value.
        FunctionScope.PLUGIN -> function.pluginId?.let { plugins.findByIdOrNull(it) }?.takeIf { it.enabled }?.let { plugin ->
            val name = function.name.removePrefix("${plugin.key}_")
            pluginRunner.call(
                source = pluginOverrides.runnableSourceOf(plugin),
                function = name,
                args = arguments,
                settings = pluginParameters.settingsFor(plugin, workspaceId) + settings,
                permissions = pluginPermissions.grantedTo(plugin),
                capabilities = pluginCapabilities.grantedTo(plugin),
                workspaceId = workspaceId,
                source2 = "functions:$name",
                libraries = pluginSources.librariesOf(plugin),
                timeoutMs = timeouts.forFunction(function, workspaceId),
            )
        } ?: ScriptResult.Failed("belongs to a plugin that is gone or not enabled", 0)
        // Library modules come before imported functions, and a library that no longer exists is
        // dropped without an error.
        FunctionScope.WORKSPACE -> runner.call(
            code = function.code,
            scripts = function.libraries.mapNotNull { held -> libraries.findByIdOrNull(held.libraryId)?.let { ScriptModule(held.importName, it.code) } } +
                imported(function.imports, function.id),
            workspaceId = workspaceId,
            timeoutMillis = timeouts.forFunction(function, workspaceId),
            language = function.language.script,
            arguments = arguments + externals,
            context = context,
        )
    }

    /** The values of the workspace variables [ids], as JSON, in their order. */
    fun externals(ids: List<Long>): List<String> = ids.map { id ->
        val variable = variables.findByIdOrNull(id)
        // An empty value counts as unset, so both become the JSON literal null.
        val value = variable?.value?.takeIf { it.isNotEmpty() }
        when {
            value == null -> "null"
            // Strings are JSON-quoted (abc becomes "abc"); other types are passed as their stored
            // text, trimmed, and must already be valid JSON.
            variable.type == VariableType.STRING -> mapper.writeValueAsString(value)
            else -> value.trim()
        }
    }

    /** The functions [imports] name and those they import in turn, each once, under the names they are imported by. */
    fun imported(imports: List<ScriptImport>, self: Long? = null): List<ScriptModule> {
        // Seeding with the caller's own id keeps an import back to it from being walked again.
        val seen = mutableSetOf(self)
        val found = mutableListOf<ScriptModule>()
        fun walk(from: List<ScriptImport>) {
            from.forEach { import ->
                val held = functions.findByIdOrNull(import.importedId) ?: return@forEach
                // Each function is walked at most once, so import cycles end. Its imports are
                // added before it, so a module's own imports precede it in the list.
                if (seen.add(held.id)) walk(held.imports)
                found += ScriptModule(import.importName, held.code)
            }
        }
        walk(imports)
        // Where two imports share a name, the one found first is kept.
        return found.distinctBy { it.name }
    }
}
