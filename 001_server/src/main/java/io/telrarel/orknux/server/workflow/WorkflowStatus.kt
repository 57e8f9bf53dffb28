package io.telrarel.orknux.server.workflow

/** A workflow is a DRAFT while its graph holds changes not yet published, PUBLISHED once they are. */
enum class WorkflowStatus { DRAFT, PUBLISHED }
