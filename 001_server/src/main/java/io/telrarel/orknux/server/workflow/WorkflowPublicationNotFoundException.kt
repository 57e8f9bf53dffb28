package io.telrarel.orknux.server.workflow

/** A workflow publication that does not exist. */
class WorkflowPublicationNotFoundException : RuntimeException("No such publication of this workflow")
