package io.telrarel.orknux.server.workflow

/** The node kinds are the engine's; the editor's inputs name them from here. */
typealias NodeKind = io.telrarel.orknux.workflow.execution.NodeKind
