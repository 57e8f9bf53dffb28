// PLACEHOLDER until issue 4 merges
package io.telrarel.orknux.server.workspace

/** What part of a workspace an audit entry is about. */
enum class WorkspaceAuditCategory {
    MODEL,
    WORKSPACE,
    AGENT,
}
