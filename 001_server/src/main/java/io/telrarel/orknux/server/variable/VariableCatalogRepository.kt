/*
 * Spring Data JPA repository for VariableCatalog rows keyed by Long id, with queries derived from
 * the method names.
 */
package io.telrarel.orknux.server.variable

import org.springframework.data.jpa.repository.JpaRepository

interface VariableCatalogRepository : JpaRepository<VariableCatalog, Long> {

    fun findByWorkspaceIdOrderByNameAsc(workspaceId: Long): List<VariableCatalog>

    /**
     * Returns null when the workspace has no catalog with exactly that name.
     */
    fun findByWorkspaceIdAndName(
        workspaceId: Long,
        name: String,
    ): VariableCatalog?
}
