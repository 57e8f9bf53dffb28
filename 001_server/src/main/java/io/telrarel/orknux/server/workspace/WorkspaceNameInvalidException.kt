package io.telrarel.orknux.server.workspace

/** A workspace needs a name. */
class WorkspaceNameInvalidException : RuntimeException("A workspace name is required")
