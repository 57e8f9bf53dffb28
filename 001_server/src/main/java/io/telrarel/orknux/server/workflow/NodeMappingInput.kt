package io.telrarel.orknux.server.workflow

/** One mapping of a node, as the editor sends it. */
data class NodeMappingInput(
    val name: String,
    val expression: String,
    val mode: MappingMode = MappingMode.VALUE,
    val sourceNodeKey: String? = null,
)
