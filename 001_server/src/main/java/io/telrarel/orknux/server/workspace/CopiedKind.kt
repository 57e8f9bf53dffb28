package io.telrarel.orknux.server.workspace

/** One kind of definition copied into the new workspace, and how many of it. */
data class CopiedKind(val kind: String, val count: Int)
