package io.telrarel.orknux.server.mcp

import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.action.WorkflowFunctionRepository
import io.telrarel.orknux.server.action.typeScriptType
import org.springframework.context.annotation.Lazy
import org.springframework.stereotype.Service
import tools.jackson.databind.ObjectMapper

/**
 * The `orknux_*` tools that reach into Orknux itself, as one: each offered within an [OrknuxScope]
 * (a workspace, and whether the caller may change it) and run in it. Here: the manual's tools,
 * the workspace's functions listed and read, and the diagram, document and sheet tools.
 */
@Service
class OrknuxTools(
    private val manual: ManualTools,
    private val functions: WorkflowFunctionRepository,
    private val mapper: ObjectMapper,
    @Lazy private val diagrams: DiagramTools,
    @Lazy private val documents: DocumentTools,
    @Lazy private val sheets: SheetTools,
) {
    fun specs(scope: OrknuxScope): List<ToolSpec> = manual.specs() + listOf(
        ToolSpec(FUNCTIONS, "The workspace's functions: each one's id, name, language and signature.", emptyList(), readOnly = true),
        ToolSpec(
            FUNCTION,
            "One of the workspace's functions, whole: its description, parameters, return type, imports and code.",
            listOf(ToolParameterSpec("function", "The function's id or name.", required = true)),
            readOnly = true,
        ),
    ) + diagrams.specs(scope) + documents.specs(scope) + sheets.specs(scope)

    /** Runs the tool [name] in [scope]; what it answered, or `{"error": ...}`. */
    fun run(scope: OrknuxScope, name: String, arguments: String): String = when {
        manual.handles(name) -> manual.run(name, arguments)
        diagrams.handles(name) -> diagrams.run(scope, name, arguments)
        documents.handles(name) -> documents.run(scope, name, arguments)
        sheets.handles(name) -> sheets.run(scope, name, arguments)
        name == FUNCTIONS -> mapper.writeValueAsString(
            functions.findByWorkspaceId(scope.workspaceId).sortedBy { it.name }.map {
                mapOf("id" to it.id, "name" to it.name, "language" to it.language.spoken, "signature" to signature(it))
            },
        )
        name == FUNCTION -> {
            val asked = runCatching { mapper.readTree(arguments.ifBlank { "{}" }) }.getOrNull()?.path("function")
            val said = asked?.let { if (it.isNumber) it.asLong().toString() else it.asString("") }.orEmpty().trim()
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

    private fun signature(function: io.telrarel.orknux.server.action.WorkflowFunction): String =
        "${function.name}(${function.params.joinToString(", ") { "${it.name}: ${typeScriptType(it.type)}" }}): ${typeScriptType(function.returnType)}"

    private fun error(text: String): String = mapper.writeValueAsString(mapOf("error" to text))

    companion object {
        const val FUNCTIONS = "orknux_functions"
        const val FUNCTION = "orknux_function"
    }
}
