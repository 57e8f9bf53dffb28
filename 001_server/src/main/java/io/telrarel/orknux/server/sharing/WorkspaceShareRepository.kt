package io.telrarel.orknux.server.sharing

import org.springframework.data.jpa.repository.JpaRepository

/**
 * Callers check existsByGranteeWorkspaceIdAndKindAndComponentId for duplicates; nothing here
 * enforces uniqueness.
 */
interface WorkspaceShareRepository : JpaRepository<WorkspaceShare, Long> {
    /** What WORKSPACE has given away (the sharer lens). */
    fun findByOwnerWorkspaceIdOrderByCreatedAtAsc(ownerWorkspaceId: Long): List<WorkspaceShare>

    /** What WORKSPACE consumes (the grantee lens). */
    fun findByGranteeWorkspaceIdOrderByCreatedAtAsc(granteeWorkspaceId: Long): List<WorkspaceShare>

    /** The grantee's received shares of one kind. */
    fun findByGranteeWorkspaceIdAndKind(granteeWorkspaceId: Long, kind: ShareKind): List<WorkspaceShare>

    /** Every share of one component. */
    fun findByKindAndComponentId(kind: ShareKind, componentId: Long): List<WorkspaceShare>

    /** Whether the component is already shared with the grantee. */
    fun existsByGranteeWorkspaceIdAndKindAndComponentId(
        granteeWorkspaceId: Long,
        kind: ShareKind,
        componentId: Long,
    ): Boolean
}
