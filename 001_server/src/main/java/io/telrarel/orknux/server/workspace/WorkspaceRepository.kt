package io.telrarel.orknux.server.workspace

import org.springframework.data.jpa.repository.JpaRepository

/** The installation's workspaces. */
interface WorkspaceRepository : JpaRepository<Workspace, Long> {

    /**
     * Ignores case, so "Ops" finds "ops"; null when there is none.
     */
    fun findByNameIgnoreCase(name: String): Workspace?
}
