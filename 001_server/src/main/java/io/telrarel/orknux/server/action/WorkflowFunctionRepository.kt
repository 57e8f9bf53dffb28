package io.telrarel.orknux.server.action

import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository

/**
 * Workspace queries only find rows whose workspaceId is set. A single-result lookup returns null
 * on no match and throws on several.
 */
interface WorkflowFunctionRepository : JpaRepository<WorkflowFunction, Long> {
    fun findByWorkspaceId(workspaceId: Long): List<WorkflowFunction>

    fun findByWorkspaceId(workspaceId: Long, pageable: Pageable): Page<WorkflowFunction>

    /**
     * Names are matched exactly, within one workspace.
     */
    fun findByWorkspaceIdAndName(workspaceId: Long, name: String): WorkflowFunction?

    fun findByScopeAndName(scope: FunctionScope, name: String): WorkflowFunction?

    fun findByPluginId(pluginId: Long): List<WorkflowFunction>
}
