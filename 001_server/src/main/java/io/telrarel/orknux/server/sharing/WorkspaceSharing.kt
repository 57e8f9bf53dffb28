package io.telrarel.orknux.server.sharing

import io.telrarel.orknux.connector.model.LlmModelView
import io.telrarel.orknux.connector.model.ModelProviderRepository
import io.telrarel.orknux.connector.model.ModelService
import io.telrarel.orknux.server.agent.AgentRepository
import io.telrarel.orknux.server.variable.VariableCatalog
import io.telrarel.orknux.server.variable.VariableCatalogRepository
import io.telrarel.orknux.server.variable.WorkspaceVariable
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import io.telrarel.orknux.server.workspace.WorkspaceRepository
import org.springframework.data.domain.Sort
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * Orchestration of workspace sharing: lending a workspace's variable catalog or model
 * provider to another workspace, and the consequences of a share ending.
 *
 * When a share ends, its effects in the grantee workspace are undone ([withdraw]): lent
 * grants are stripped from agents and, for a model provider, agents lose the model of
 * that provider. Sharing and unsharing are logged in both workspaces.
 */
@Service
class WorkspaceSharing(
    private val shares: WorkspaceShareRepository,
    private val catalogs: VariableCatalogRepository,
    private val providers: ModelProviderRepository,
    private val models: ModelService,
    private val agents: AgentRepository,
    private val workspaces: WorkspaceRepository,
    private val audit: WorkspaceAuditRecorder,
) {

    /**
     * Name of the grantor workspace's component. Null => no such component in this workspace.
     */
    fun componentName(kind: ShareKind, componentId: Long, ownerWorkspaceId: Long): String? = when (kind) {
        ShareKind.VARIABLE_CATALOG -> catalogs.findByIdOrNull(componentId)
            ?.takeIf { it.workspaceId == ownerWorkspaceId }?.name
        ShareKind.MODEL_PROVIDER -> providers.findByIdOrNull(componentId)
            ?.takeIf { it.workspaceId == ownerWorkspaceId }?.name
    }

    /**
     * Lend [componentId] to [granteeWorkspaceId]. The component must belong to [ownerWorkspaceId],
     * the destination must exist and be distinct from the owner, and a component may be given
     * to a workspace once.
     */
    @Transactional
    fun share(ownerWorkspaceId: Long, granteeWorkspaceId: Long, kind: ShareKind, componentId: Long, by: String): WorkspaceShare {
        if (ownerWorkspaceId == granteeWorkspaceId) throw ShareToItselfException()

        // The component must be found and belong to the owner; otherwise the share fails before
        // the grantee is looked up.
        val componentName = componentName(kind, componentId, ownerWorkspaceId)
            ?: throw SharedComponentNotFoundException(componentId)
        // A missing grantee raises the same not-found exception as a missing component, carrying
        // the grantee id.
        val grantee = workspaces.findByIdOrNull(granteeWorkspaceId)
            ?: throw SharedComponentNotFoundException(granteeWorkspaceId)

        // The check is by grantee, kind and component, not by owner, so a component can be lent to
        // many workspaces but to each only once.
        if (shares.existsByGranteeWorkspaceIdAndKindAndComponentId(granteeWorkspaceId, kind, componentId)) {
            throw ShareExistsException(componentName, grantee.name)
        }

        // The owner workspace is not required to exist here; if it is missing, the grantee's audit
        // line shows "null" as the owner.
        val ownerName = workspaces.findByIdOrNull(ownerWorkspaceId)?.name
        val saved = shares.save(
            WorkspaceShare(
                ownerWorkspaceId = ownerWorkspaceId,
                granteeWorkspaceId = granteeWorkspaceId,
                kind = kind, componentId = componentId, createdBy = by,
            ),
        )

        // One line goes to each workspace, so both sides see the share in their own audit.
        audit.record(ownerWorkspaceId, WorkspaceAuditCategory.WORKSPACE, "${kind.said()} $componentName shared with ${grantee.name}")
        audit.record(granteeWorkspaceId, WorkspaceAuditCategory.WORKSPACE, "${kind.said()} $componentName shared by $ownerName")
        return saved
    }

    /**
     * Ends the share and undoes its consequences.
     */
    @Transactional
    fun unshare(share: WorkspaceShare) {
        // The name is looked up before the share goes; if the catalogue or provider is gone or
        // moved, the audit falls back to its id, e.g. "#42".
        val componentName = componentName(share.kind, share.componentId, share.ownerWorkspaceId)
            ?: "#${share.componentId}"
        val granteeName = workspaces.findByIdOrNull(share.granteeWorkspaceId)?.name
        val ownerName = workspaces.findByIdOrNull(share.ownerWorkspaceId)?.name

        // Withdrawal runs before the delete, inside the same transaction, so a failure leaves both
        // the share and the agents' grants in place.
        withdraw(share)
        shares.delete(share)

        audit.record(share.ownerWorkspaceId, WorkspaceAuditCategory.WORKSPACE, "${share.kind.said()} $componentName no longer shared with $granteeName")
        audit.record(share.granteeWorkspaceId, WorkspaceAuditCategory.WORKSPACE, "${share.kind.said()} $componentName no longer shared by $ownerName")
    }

    /**
     * The component [componentId] was deleted in the grantor workspace: end every share of it.
     *
     * Unlike [unshare], nothing is recorded in the workspace audit here.
     */
    @Transactional
    fun removed(kind: ShareKind, componentId: Long) {
        // Each share is withdrawn before it is deleted, so the grantee's agents are cleaned while
        // the share still names its grantee and component.
        shares.findByKindAndComponentId(kind, componentId).forEach { withdraw(it) ; shares.delete(it) }
    }

    /**
     * Catalogues lent to [workspaceId], each paired with its share. Shares whose catalogue no longer
     * belongs to the owner workspace are skipped.
     */
    fun catalogsLentTo(workspaceId: Long): List<Pair<WorkspaceShare, VariableCatalog>> =
        shares.findByGranteeWorkspaceIdAndKind(workspaceId, ShareKind.VARIABLE_CATALOG)
            .mapNotNull { share -> catalogs.findByIdOrNull(share.componentId)?.takeIf { it.workspaceId == share.ownerWorkspaceId }?.let { share to it } }

    /**
     * Whether [variable]'s value may be read in [workspaceId]: it belongs to that workspace,
     * or its whole catalogue is shared with it.
     */
    fun usable(workspaceId: Long, variable: WorkspaceVariable): Boolean {
        if (variable.workspaceId == workspaceId) return true
        // A variable of another workspace is usable only when its catalogue is lent by the
        // workspace that holds the variable, not merely by any owner.
        return shares
            .findByGranteeWorkspaceIdAndKind(workspaceId, ShareKind.VARIABLE_CATALOG)
            .any { it.componentId == variable.catalogId && it.ownerWorkspaceId == variable.workspaceId }
    }

    /**
     * Null means no workspace with this id.
     */
    fun workspaceName(workspaceId: Long): String? = workspaces.findByIdOrNull(workspaceId)?.name

    /**
     * Models of the providers lent to [workspaceId].
     */
    fun modelsLentTo(workspaceId: Long): List<LlmModelView> =
        models.modelsOf(
            shares.findByGranteeWorkspaceIdAndKind(workspaceId, ShareKind.MODEL_PROVIDER).map { it.componentId },
        )

    /**
     * Whether [providerId] is shared with [workspaceId].
     */
    fun providerLentTo(workspaceId: Long, providerId: Long): Boolean =
        shares.existsByGranteeWorkspaceIdAndKindAndComponentId(workspaceId, ShareKind.MODEL_PROVIDER, providerId)

    /**
     * Grant under which a lent catalogue appears in the grantee's agents: [GRANT_PREFIX] followed
     * by the component id.
     */
    fun grantOf(share: WorkspaceShare): String = GRANT_PREFIX + share.componentId

    /**
     * Undoes what the share changed in the grantee workspace's agents: for a variable catalogue its
     * grant is stripped, for a model provider agents using one of its models lose the model, and
     * each such loss is logged.
     */
    private fun withdraw(share: WorkspaceShare) {
        // Every agent of the grantee workspace is loaded; the filters below pick the ones the
        // share affected.
        val held = agents.findByWorkspaceId(share.granteeWorkspaceId, Sort.unsorted())
        when (share.kind) {
            ShareKind.VARIABLE_CATALOG -> {
                val grant = grantOf(share)
                // Only agents that hold the grant are saved, so untouched agents cause no writes.
                held.filter { grant in it.secretCatalogs || grant in it.variableCatalogs }.forEach {
                    // Both lists are cleared, because a grant may appear as a secret catalogue, a
                    // variable catalogue, or both, possibly more than once.
                    it.secretCatalogs.removeAll { g -> g == grant }
                    it.variableCatalogs.removeAll { g -> g == grant }
                    agents.save(it)
                }
            }
            ShareKind.MODEL_PROVIDER -> {
                // The provider's models are looked up from its id while the share still exists,
                // and a set makes the membership test per agent cheap.
                val lent = models.modelsOf(listOf(share.componentId)).map { it.id }.toSet()
                held.filter { it.modelId in lent }.forEach {
                    // Clearing the model leaves the agent without one instead of pointing at a
                    // model the workspace can no longer reach.
                    it.modelId = null
                    agents.save(it)
                    audit.record(share.granteeWorkspaceId, WorkspaceAuditCategory.AGENT, "Agent ${it.name} has no model: its provider is no longer shared")
                }
            }
        }
    }

    private fun ShareKind.said(): String = when (this) {
        ShareKind.VARIABLE_CATALOG -> "Variable catalog"
        ShareKind.MODEL_PROVIDER -> "Model provider"
    }

    companion object {
        /**
         * Marks a lent catalogue in an agent's grants, so it is not confused with a native catalogue
         * of the grantee workspace.
         */
        const val GRANT_PREFIX = "share:"
    }
}
