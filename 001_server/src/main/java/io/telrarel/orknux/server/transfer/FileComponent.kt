package io.telrarel.orknux.server.transfer

import tools.jackson.databind.JsonNode

/**
 * One component in a file: which kind it is, the name the file gives it, and its whole envelope.
 */
class FileComponent(

    /** What this component is. */
    val kind: ComponentKind,

    /** The name the file gives it. */
    val name: String,

    /** The whole envelope, as the file wrote it. */
    val envelope: JsonNode,
)
