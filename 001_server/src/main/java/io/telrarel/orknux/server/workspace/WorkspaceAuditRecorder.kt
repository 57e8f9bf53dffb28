// PLACEHOLDER until issue 4 merges
package io.telrarel.orknux.server.workspace

import org.springframework.stereotype.Component

/** Writes a workspace's changes to its audit trail. */
@Component
class WorkspaceAuditRecorder {
    fun record(workspaceId: Long?, category: WorkspaceAuditCategory, text: String) = Unit

    fun recordAutomated(workspaceId: Long?, category: WorkspaceAuditCategory, text: String, by: String) = Unit
}
