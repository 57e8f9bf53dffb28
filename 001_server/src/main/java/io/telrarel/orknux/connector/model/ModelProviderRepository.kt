package io.telrarel.orknux.connector.model

import org.springframework.data.domain.Sort
import org.springframework.data.jpa.repository.JpaRepository

interface ModelProviderRepository : JpaRepository<ModelProvider, Long> {

    fun findByWorkspaceId(workspaceId: Long, sort: Sort): List<ModelProvider>

    /**
     * ModelService uses this to refuse a duplicate provider name within the workspace.
     */
    fun findByWorkspaceIdAndName(workspaceId: Long, name: String): ModelProvider?
}
