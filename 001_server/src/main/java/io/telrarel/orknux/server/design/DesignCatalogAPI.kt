package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.security.WorkspaceAccess
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional

/**
 * The GraphQL surface of the catalogs pictures, wireframes, videos and sheets are filed in, so the
 * moves of those kinds can target a catalog other than the default. [DesignCatalogs] does the work
 * and writes the audit; every call is gated by workspace visibility, as document catalogs are.
 */
@Controller
class DesignCatalogAPI(
    private val catalogs: DesignCatalogs,
    private val access: WorkspaceAccess,
) {

    /**
     * The counts are read once and shared by every view. A catalog missing from them shows a count
     * of 0.
     */
    @QueryMapping
    @Transactional
    fun designCatalogs(@Argument workspaceId: Long, @Argument kind: DesignCatalogKind): List<DesignCatalogView> {
        // Visibility is checked before anything of the workspace is read.
        access.requireVisible(workspaceId)
        val counts = catalogs.counts(workspaceId, kind)
        return catalogs.catalogs(workspaceId, kind).map { view(it, kind, counts) }
    }

    @MutationMapping
    @Transactional
    fun createDesignCatalog(
        @Argument workspaceId: Long,
        @Argument kind: DesignCatalogKind,
        @Argument name: String,
    ): DesignCatalogView {
        access.requireVisible(workspaceId)
        // The counts are read after the create, and the new catalog's count comes out 0.
        return view(catalogs.create(workspaceId, kind, name), kind, catalogs.counts(workspaceId, kind))
    }

    @MutationMapping
    @Transactional
    fun renameDesignCatalog(
        @Argument workspaceId: Long,
        @Argument kind: DesignCatalogKind,
        @Argument id: Long,
        @Argument name: String,
    ): DesignCatalogView {
        access.requireVisible(workspaceId)
        // Rename is scoped to the workspace and kind as well as the id, so an id from another
        // workspace or kind does not match.
        return view(catalogs.rename(workspaceId, kind, id, name), kind, catalogs.counts(workspaceId, kind))
    }

    /** Refused for the default catalog and while the catalog holds anything. */
    @MutationMapping
    @Transactional
    fun deleteDesignCatalog(@Argument workspaceId: Long, @Argument kind: DesignCatalogKind, @Argument id: Long): Boolean {
        // The check comes first, so a hidden workspace's catalog is neither found nor removed.
        access.requireVisible(workspaceId)
        catalogs.delete(workspaceId, kind, id)
        // A refusal arrives as an exception, so this call returns true or throws and never returns
        // false.
        return true
    }

    private fun view(catalog: DesignCatalog, kind: DesignCatalogKind, counts: Map<Long, Int>): DesignCatalogView {
        // The catalog must already be saved. An unsaved one fails here instead of showing without
        // an id.
        val id = requireNotNull(catalog.id)
        return DesignCatalogView(
            id = id,
            workspaceId = catalog.workspaceId,
            kind = kind,
            name = catalog.name,
            isDefault = catalog.isDefault,
            count = counts[id] ?: 0,
            createdBy = catalog.createdBy,
            createdAt = catalog.createdAt.toString(),
        )
    }
}
