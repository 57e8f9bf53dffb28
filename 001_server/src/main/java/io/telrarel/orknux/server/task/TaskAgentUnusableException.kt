package io.telrarel.orknux.server.task

/** The agent asked for can't take the task: not in the workspace, switched off, or with no model. */
class TaskAgentUnusableException(reason: String) : RuntimeException(reason)
