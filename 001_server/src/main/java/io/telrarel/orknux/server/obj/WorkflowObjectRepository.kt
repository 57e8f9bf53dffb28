package io.telrarel.orknux.server.obj

import org.springframework.data.jpa.repository.JpaRepository

interface WorkflowObjectRepository : JpaRepository<WorkflowObject, Long> {
    fun findByWorkspaceId(workspaceId: Long): List<WorkflowObject>

    fun findByPluginId(pluginId: Long): List<WorkflowObject>

    /**
     * Null when the workspace holds no object by that name.
     */
    fun findByWorkspaceIdAndName(workspaceId: Long, name: String): WorkflowObject?
}
