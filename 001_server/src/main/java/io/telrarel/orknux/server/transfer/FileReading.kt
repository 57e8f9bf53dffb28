package io.telrarel.orknux.server.transfer

import tools.jackson.databind.JsonNode

/** Refuses a file whose [key] holds what no reader takes. */
fun bad(key: String, node: JsonNode): Nothing =
    throw WorkspaceFileInvalidException("\"$key\" cannot be ${node.toString().take(80)}")

/** The text [node] holds under [key]; [what] (such as "A connection") is refused when it has none. */
fun required(node: JsonNode, key: String, what: String): String =
    node.path(key).takeIf { it.isString && it.asString().isNotBlank() }?.asString()
        ?: throw WorkspaceFileInvalidException("$what has no $key")
