package io.telrarel.orknux.server.workflow

/** Thrown when a graph with no nodes is published. */
class WorkflowGraphEmptyException : RuntimeException("Add at least one node before publishing")
