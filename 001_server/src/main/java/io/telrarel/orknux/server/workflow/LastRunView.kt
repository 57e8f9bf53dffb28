package io.telrarel.orknux.server.workflow

/** A workflow's latest run in a workspace, as a list shows it. */
data class LastRunView(val executionId: Long, val status: String, val startedAt: String, val finishedAt: String? = null)
