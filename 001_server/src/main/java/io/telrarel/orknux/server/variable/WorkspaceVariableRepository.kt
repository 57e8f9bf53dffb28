package io.telrarel.orknux.server.variable

import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository

/**
 * Variables by catalog or by workspace, each as a whole list or as one page.
 */
interface WorkspaceVariableRepository : JpaRepository<WorkspaceVariable, Long> {
    fun findByCatalogId(catalogId: Long): List<WorkspaceVariable>

    /**
     * The paged forms take their order and size from the Pageable.
     */
    fun findByCatalogId(catalogId: Long, pageable: Pageable): Page<WorkspaceVariable>

    fun findByWorkspaceId(workspaceId: Long): List<WorkspaceVariable>

    fun findByWorkspaceId(workspaceId: Long, pageable: Pageable): Page<WorkspaceVariable>

    /** Null when the catalog holds no variable of exactly this name. */
    fun findByCatalogIdAndName(catalogId: Long, name: String): WorkspaceVariable?

    fun countByCatalogId(catalogId: Long): Long
}
