package io.telrarel.orknux.server.workflow

/** The edge branches are the engine's; saved edges name them from here. */
typealias EdgeBranch = io.telrarel.orknux.workflow.execution.EdgeBranch
