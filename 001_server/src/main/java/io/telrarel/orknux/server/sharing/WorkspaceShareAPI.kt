package io.telrarel.orknux.server.sharing

import io.telrarel.orknux.connector.model.LlmModelView
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.workspace.WorkspaceRepository
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller
import java.time.format.DateTimeFormatter

/**
 * Cross-workspace sharing, from both the granting and the consuming side. Sharing touches two
 * workspaces, so each operation carries its own access checks.
 */
@Controller
class WorkspaceShareAPI(
    private val sharing: WorkspaceSharing,
    private val shares: WorkspaceShareRepository,
    private val access: WorkspaceAccess,
    private val workspaces: WorkspaceRepository,
) {
    /** The lens of SHARER: who this workspace has lent to. */
    @QueryMapping
    fun workspaceSharesGiven(@Argument workspaceId: Long): List<WorkspaceShareView> {
        // Only an administrator of the sharer may list what it has lent.
        access.requireAdministers(workspaceId)
        return shares.findByOwnerWorkspaceIdOrderByCreatedAtAsc(workspaceId).map { view(it) }
    }

    /** The lens of GRANTEE: what this workspace consumes from elsewhere. */
    @QueryMapping
    fun workspaceSharesReceived(@Argument workspaceId: Long): List<WorkspaceShareView> {
        // Seeing the grantee is enough to list what it receives, a weaker check than on the sharer
        // side.
        access.requireVisible(workspaceId)
        return shares.findByGranteeWorkspaceIdOrderByCreatedAtAsc(workspaceId).map { view(it) }
    }

    /** The models lent to this workspace. */
    @QueryMapping
    fun sharedModels(@Argument workspaceId: Long): List<LlmModelView> {
        // Same visibility check as the received lens, since these models arrive through shares.
        access.requireVisible(workspaceId)
        return sharing.modelsLentTo(workspaceId)
    }

    @MutationMapping
    fun shareWithWorkspace(@Argument input: ShareInput): WorkspaceShareView {
        // Two-sided: you administer the sharer, you must see the grantee.
        access.requireAdministers(input.workspaceId)
        // Visibility, not administration, of the grantee is required, so one can lend to a
        // workspace one only sees.
        access.requireVisible(input.granteeWorkspaceId)

        // Self-sharing, duplicate and missing-component refusals come from share and are mapped by
        // WorkspaceShareExceptionResolver.
        return view(
            sharing.share(
                input.workspaceId,
                input.granteeWorkspaceId,
                input.kind,
                input.componentId,
                by = SecurityContextHolder.getContext().authentication?.name ?: "system",
            ),
        )
    }

    /**
     * Returns false, not an error, when the id is unknown, so a repeated removal does not fail.
     */
    @MutationMapping
    fun removeWorkspaceShare(@Argument id: Long): Boolean {
        // Authorised on the SHARER side alone; an unknown id yields false.
        val share = shares.findByIdOrNull(id) ?: return false
        // The check runs only after the lookup, so an unauthorised caller still learns whether an
        // id exists.
        access.requireAdministers(share.ownerWorkspaceId)
        sharing.unshare(share)
        return true
    }

    /**
     * Both workspace names are fetched in one query; a name missing from the result shows as null.
     */
    private fun view(share: WorkspaceShare): WorkspaceShareView {
        val names = workspaces
            .findAllById(listOf(share.ownerWorkspaceId, share.granteeWorkspaceId))
            .associate { it.id to it.name }
        return WorkspaceShareView(
            id = requireNotNull(share.id),
            kind = share.kind,
            componentId = share.componentId,
            componentName = sharing.componentName(share.kind, share.componentId, share.ownerWorkspaceId),
            grant = sharing.grantOf(share),
            ownerWorkspaceId = share.ownerWorkspaceId,
            ownerWorkspaceName = names[share.ownerWorkspaceId],
            granteeWorkspaceId = share.granteeWorkspaceId,
            granteeWorkspaceName = names[share.granteeWorkspaceId],
            createdAt = share.createdAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
            createdBy = share.createdBy,
        )
    }
}
