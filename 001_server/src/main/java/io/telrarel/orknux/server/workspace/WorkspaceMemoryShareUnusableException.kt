package io.telrarel.orknux.server.workspace

/** A workspace memory share that cannot be used. */
class WorkspaceMemoryShareUnusableException(message: String) : RuntimeException(message)
