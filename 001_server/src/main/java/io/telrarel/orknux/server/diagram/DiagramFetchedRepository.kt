/*
 * Spring Data JPA repository for DiagramFetched rows, keyed by workspace, function and source; it
 * looks up one source or several, and clears a function's rows.
 */
package io.telrarel.orknux.server.diagram

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.transaction.annotation.Transactional

interface DiagramFetchedRepository : JpaRepository<DiagramFetched, Long> {
    /**
     * Returns null when no row has this exact source.
     */
    fun findByWorkspaceIdAndFunctionIdAndSource(
        workspaceId: Long,
        functionId: Long,
        source: String,
    ): DiagramFetched?

    fun findByWorkspaceIdAndFunctionIdAndSourceIn(
        workspaceId: Long,
        functionId: Long,
        sources: Collection<String>,
    ): List<DiagramFetched>

    /**
     * A derived delete needs a running transaction, so calls outside one still work.
     */
    @Transactional
    fun deleteByWorkspaceIdAndFunctionId(
        workspaceId: Long,
        functionId: Long,
    )
}
