package io.telrarel.orknux.server.embedded

import io.telrarel.orknux.connector.model.ToolSpec
import org.springframework.beans.factory.ObjectProvider
import org.springframework.stereotype.Component

/**
 * All the [EmbeddedCapability] beans as one, so that a caller holding a stored file's content type
 * learns which built-in tool reads that kind of file and which answer questions about it, by the
 * names the model calls them ([spec]: key, then the tool's name).
 */
@Component
class EmbeddedCapabilities(private val capabilities: ObjectProvider<EmbeddedCapability>) {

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

    /** Every embedded tool as a model is offered it, named `<key>_<name>`. */
    fun toolSpecs(): List<ToolSpec> =
        capabilities.orderedStream().toList().flatMap { capability -> capability.tools().map { it.spec(capability.key) } }

    /** Runs the embedded tool [name] (`<key>_<name>`) through its capability; `{"error": ...}` when there is none. */
    fun run(name: String, arguments: String, workspaceId: Long, sessionId: Long?): String {
        val capability = capabilities.orderedStream().toList()
            .firstOrNull { capability -> capability.tools().any { "${capability.key}_${it.name}" == name } }
            ?: return "{\"error\":\"There is no tool called $name\"}"
        return capability.run(name.removePrefix("${capability.key}_"), arguments, workspaceId, sessionId)
    }

    private fun reading(contentType: String): Pair<String, StoredReader>? =
        named().firstNotNullOfOrNull { (name, tool) ->
            tool.reads?.takeIf { contentType in it.contentTypes }?.let { name to it }
        }

    private fun named(): List<Pair<String, EmbeddedTool>> =
        capabilities.orderedStream().toList().flatMap { capability ->
            capability.tools().map { "${capability.key}_${it.name}" to it }
        }
}
