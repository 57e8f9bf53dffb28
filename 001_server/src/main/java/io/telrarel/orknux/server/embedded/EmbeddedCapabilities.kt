package io.telrarel.orknux.server.embedded

import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.action.CodeLanguage
import io.telrarel.orknux.server.action.FunctionParam
import io.telrarel.orknux.server.action.FunctionScope
import io.telrarel.orknux.server.action.WorkflowFunction
import io.telrarel.orknux.server.action.WorkflowFunctionRepository
import org.springframework.beans.factory.ObjectProvider
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Transactional
import tools.jackson.databind.ObjectMapper

/**
 * All the [EmbeddedCapability] beans as one, so that a caller holding a stored file's content type
 * learns which built-in tool reads that kind of file and which answer questions about it, by the
 * names the model calls them ([spec]: key, then the tool's name). It also offers and runs every
 * built-in tool by that name, and keeps the built-in functions as [FunctionScope.EMBEDDED] rows,
 * so that workflow steps can name them.
 */
@Component
class EmbeddedCapabilities(
    private val capabilities: ObjectProvider<EmbeddedCapability>,
    private val functions: WorkflowFunctionRepository,
    private val mapper: ObjectMapper,
) {

    /** Every built-in tool, under the name the model calls it. */
    fun toolSpecs(): List<ToolSpec> =
        capabilities.orderedStream().toList().flatMap { capability -> capability.tools().map { it.spec(capability.key) } }

    /** Runs the built-in tool [name] (`key_tool`); `{"error": ...}` for a name no capability offers. */
    fun run(name: String, arguments: String, workspaceId: Long, sessionId: Long?): String {
        // The first capability in order whose key_tool equals the name wins. An unknown name gives
        // a JSON error string, not an exception.
        val capability = capabilities.orderedStream().toList()
            .firstOrNull { c -> c.tools().any { "${c.key}_${it.name}" == name } }
            ?: return mapper.writeValueAsString(mapOf("error" to "There is no built-in tool called $name."))
        // The capability gets the bare tool name. With key "docs", "docs_read" is passed on as
        // "read".
        return capability.run(name.removePrefix("${capability.key}_"), arguments, workspaceId, sessionId)
    }

    /** Writes every built-in function as an [FunctionScope.EMBEDDED] row named `key_function`, made or brought up to date. */
    @Transactional
    fun register() {
        // Rows are matched by EMBEDDED scope and combined name. An existing row keeps its language
        // and code; only description, return type and parameters are replaced.
        capabilities.orderedStream().toList().flatMap { c -> c.functions().map { "${c.key}_${it.name}" to it } }.forEach { (name, function) ->
            val held = functions.findByScopeAndName(FunctionScope.EMBEDDED, name)
                ?: WorkflowFunction(scope = FunctionScope.EMBEDDED, name = name, language = CodeLanguage.TYPESCRIPT, code = "")
            held.description = function.description
            held.returnType = function.returnType
            // Parameters are rebuilt in full each time, with the third field always null.
            held.params = function.params.map { FunctionParam(it.name, it.type, null, it.required, it.defaultJson) }.toMutableList()
            functions.save(held)
        }
    }

    /** The tool that reads files of [contentType], and the parameter it takes their key in. */
    fun readerOf(contentType: String): Pair<String, String>? =
        reading(contentType)?.let { (name, reads) -> name to reads.keyParam }

    /** The pair of page parameters the reader of [contentType] takes, such as from and to, if any. */
    fun rangeOf(contentType: String): Pair<String, String>? = reading(contentType)?.second?.range

    /** The tools that answer questions about files of [contentType], each with its key parameter. */
    fun askersOf(contentType: String): List<Pair<String, String>> =
        named().mapNotNull { (name, tool) ->
            tool.asks?.takeIf { contentType in it.contentTypes }?.let { name to it.keyParam }
        }

    /**
     * When several tools read the same type, the first in capability order wins.
     */
    private fun reading(contentType: String): Pair<String, StoredReader>? =
        named().firstNotNullOfOrNull { (name, tool) ->
            tool.reads?.takeIf { contentType in it.contentTypes }?.let { name to it }
        }

    /**
     * Rebuilt from the current beans on every call; nothing is cached.
     */
    private fun named(): List<Pair<String, EmbeddedTool>> =
        capabilities.orderedStream().toList().flatMap { capability ->
            capability.tools().map { "${capability.key}_${it.name}" to it }
        }
}
