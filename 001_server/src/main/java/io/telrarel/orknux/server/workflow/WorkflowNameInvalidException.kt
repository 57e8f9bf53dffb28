package io.telrarel.orknux.server.workflow

/** Thrown when a workflow has no name. */
class WorkflowNameInvalidException : RuntimeException("A workflow name is required")
