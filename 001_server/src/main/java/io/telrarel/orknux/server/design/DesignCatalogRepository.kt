package io.telrarel.orknux.server.design

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.repository.NoRepositoryBean

/** The catalog lookups every kind shares; each kind's repository narrows [T] to its own table. */
@NoRepositoryBean
interface DesignCatalogRepository<T : DesignCatalog> : JpaRepository<T, Long> {
    /**
     * Names are listed in ascending order as the database sorts them.
     */
    fun findByWorkspaceIdOrderByNameAsc(workspaceId: Long): List<T>
    /**
     * This returns null when the workspace has no default. Two rows marked default would make this
     * single-result query fail.
     */
    fun findByWorkspaceIdAndIsDefaultTrue(workspaceId: Long): T?
    fun findByWorkspaceIdAndName(workspaceId: Long, name: String): T?
}
