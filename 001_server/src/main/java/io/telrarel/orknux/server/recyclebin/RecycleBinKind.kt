/*
 * Lists the kinds of item the recycle bin can hold, each tied to the workspace audit category it
 * is logged under. Several kinds share one category, so the mapping is many-to-one.
 */
package io.telrarel.orknux.server.recyclebin

import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory

enum class RecycleBinKind(val auditCategory: WorkspaceAuditCategory) {
    AGENT(WorkspaceAuditCategory.AGENT),
    TOOL(WorkspaceAuditCategory.AGENT),
    SKILL(WorkspaceAuditCategory.AGENT),
    FUNCTION(WorkspaceAuditCategory.WORKFLOW),
    DOCUMENT(WorkspaceAuditCategory.WORKSPACE),
    DIAGRAM(WorkspaceAuditCategory.WORKSPACE),
    SHEET(WorkspaceAuditCategory.WORKSPACE),
    ACTION(WorkspaceAuditCategory.WORKFLOW),
    WIREFRAME(WorkspaceAuditCategory.WORKSPACE),
    MEMORY(WorkspaceAuditCategory.MEMORY),
    IMAGE(WorkspaceAuditCategory.WORKFLOW),
    ISSUE(WorkspaceAuditCategory.WORKSPACE),
    WORKFLOW(WorkspaceAuditCategory.WORKFLOW),
    CONDITION(WorkspaceAuditCategory.WORKFLOW),
    TRIGGER(WorkspaceAuditCategory.WORKFLOW),
    OBJECT(WorkspaceAuditCategory.OBJECT),
    VARIABLE(WorkspaceAuditCategory.WORKFLOW),
    MEMORY_CATALOG(WorkspaceAuditCategory.MEMORY),
    SKILL_CATALOG(WorkspaceAuditCategory.AGENT),
    ;

    /**
     * Built from the constant name by lowercasing it, turning underscores into spaces and
     * capitalising the first character, so MEMORY_CATALOG becomes "Memory catalog".
     */
    val label: String
        get() = name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
}
