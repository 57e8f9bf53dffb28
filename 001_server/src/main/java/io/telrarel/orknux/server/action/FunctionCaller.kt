package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.embedded.EmbeddedCapability
import io.telrarel.orknux.server.library.ScriptLibraryRepository
import io.telrarel.orknux.server.variable.VariableType
import io.telrarel.orknux.server.variable.WorkspaceVariableRepository
import io.telrarel.orknux.workflow.script.ScriptModule
import io.telrarel.orknux.workflow.script.ScriptResult
import io.telrarel.orknux.workflow.script.ScriptRunner
import org.springframework.beans.factory.ObjectProvider
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import tools.jackson.databind.ObjectMapper

/**
 * Calls a function by where it comes from: a built-in one through the capability that offers it, a
 * workspace's through the script runner, handed its arguments (JSON, in the order of its params)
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
) {
    fun call(
        function: WorkflowFunction,
        arguments: List<String>,
        context: String,
        workspaceId: Long,
        settings: Map<String, String> = emptyMap(),
        externals: List<String> = externals(function.externals.map { it.variableId }),
    ): ScriptResult = when (function.scope) {
        FunctionScope.EMBEDDED ->
            capabilities.orderedStream().toList().firstOrNull { c -> c.functions().any { "${c.key}_${it.name}" == function.name } }
                ?.let { c -> c.call(function.name.removePrefix("${c.key}_"), arguments, workspaceId, null) }
                ?: ScriptResult.Failed("is built in, and nothing here offers it", 0)
        FunctionScope.PLUGIN -> ScriptResult.Failed("belongs to a plugin, and plugins do not run on this server", 0)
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
        val value = variable?.value?.takeIf { it.isNotEmpty() }
        when {
            value == null -> "null"
            variable.type == VariableType.STRING -> mapper.writeValueAsString(value)
            else -> value.trim()
        }
    }

    /** The functions [imports] name and those they import in turn, each once, under the names they are imported by. */
    fun imported(imports: List<ScriptImport>, self: Long? = null): List<ScriptModule> {
        val seen = mutableSetOf(self)
        val found = mutableListOf<ScriptModule>()
        fun walk(from: List<ScriptImport>) {
            from.forEach { import ->
                val held = functions.findByIdOrNull(import.importedId) ?: return@forEach
                if (seen.add(held.id)) walk(held.imports)
                found += ScriptModule(import.importName, held.code)
            }
        }
        walk(imports)
        return found.distinctBy { it.name }
    }
}
