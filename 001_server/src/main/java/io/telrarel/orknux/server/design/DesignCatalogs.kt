package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.security.ActingIn
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import jakarta.persistence.EntityManager
import org.springframework.data.repository.findByIdOrNull
import org.springframework.security.authentication.AnonymousAuthenticationToken
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Service

/**
 * The shared face of the four design-asset catalogs (images, wireframes,
 * videos, sheets). Each workspace gets exactly one default catalog per kind,
 * created the first time anyone asks for it. Non-default catalogs can be
 * renamed and removed once nothing holds a member there.
 *
 * Membership is counted straight off the six companion tables by catalog id.
 */
@Service
class DesignCatalogs(
    private val images: ImageCatalogRepository,
    private val wireframes: WireframeCatalogRepository,
    private val videos: VideoCatalogRepository,
    private val sheets: SheetCatalogRepository,
    private val audit: WorkspaceAuditRecorder,
    private val entities: EntityManager,
) {

    /** The default catalog listed first, then the rest alphabetically. Creates
     *  the default when this is the first time anyone asks. */
    fun catalogs(workspaceId: Long, kind: DesignCatalogKind): List<DesignCatalog> {
        val default = defaultOf(workspaceId, kind)
        val rest = repository(kind).findByWorkspaceIdOrderByNameAsc(workspaceId)
            .filterNot { it.id == default.id }
        return listOf(default) + rest
    }

    /** The workspace's default catalog for [kind], created on first use. */
    fun defaultOf(workspaceId: Long, kind: DesignCatalogKind): DesignCatalog {
        // Fast path with no lock for the usual case, where the default already exists.
        repository(kind).findByWorkspaceIdAndIsDefaultTrue(workspaceId)?.let { return it }
        // Serialise the create window so one caller creates and the other
        // finds it.
        synchronized(this) {
            // Check again under the lock: another caller may have created the default while this
            // one waited. The lock is this service instance, so it orders only callers going
            // through it.
            repository(kind).findByWorkspaceIdAndIsDefaultTrue(workspaceId)?.let { return it }
            // Picks the first free name in the series "General", "General 2", "General 3", and so
            // on. If a non-default catalog already holds "General", the new default becomes
            // "General 2".
            val name = generateSequence(1) { it + 1 }
                .map { if (it == 1) FIRST else "$FIRST $it" }
                .first { repository(kind).findByWorkspaceIdAndName(workspaceId, it) == null }
            return save(kind, made(kind, workspaceId, name, isDefault = true))
        }
    }

    /** Ensures every kind's default catalog exists for the workspace. */
    fun ensureDefaults(workspaceId: Long) {
        // Walks every kind in turn; each call creates its default only if missing.
        DesignCatalogKind.entries.forEach { defaultOf(workspaceId, it) }
    }

    /** The catalog [id] in this workspace and kind — never another
     *  workspace's, never another kind's. */
    fun catalog(workspaceId: Long, kind: DesignCatalogKind, id: Long): DesignCatalog =
        repository(kind).findByIdOrNull(id)
            ?.takeIf { it.workspaceId == workspaceId }
            ?: throw DesignCatalogNotFoundException(id)

    /** Resolves a request's explicit catalog id or the default; still validates
     *  tenancy so a forged id can never file an asset outside the workspace. */
    fun resolve(workspaceId: Long, kind: DesignCatalogKind, catalogId: Long?): Long =
        requireNotNull(
            (if (catalogId == null) defaultOf(workspaceId, kind)
            else catalog(workspaceId, kind, catalogId))
        .id)

    /** The non-failing lookup for ids coming off stored rows — a stale or alien
     *  catalog id falls back to the workspace default. */
    fun resolveOrDefault(workspaceId: Long, kind: DesignCatalogKind, catalogId: Long?): Long =
        requireNotNull((catalogId?.let { repository(kind).findByIdOrNull(it) }
            ?.takeIf { it.workspaceId == workspaceId }
            ?: defaultOf(workspaceId, kind)).id)

    /** Id → name for stamping responses with the catalog's current name. */
    fun names(workspaceId: Long, kind: DesignCatalogKind): Map<Long, String> =
        catalogs(workspaceId, kind).associate { requireNotNull(it.id) to it.name }

    /** Catalog id → how many member rows in [kind] reference it. Rows with a
     *  null id count as the default catalog they resolve to. */
    fun counts(workspaceId: Long, kind: DesignCatalogKind): Map<Long, Int> {
        val default = requireNotNull(defaultOf(workspaceId, kind).id)
        // Rows with a null catalog id are counted under the default id. So if two rows have a null
        // id and one row has id 5, and the default is 7, the result is {7: 2, 5: 1}.
        return membersOf(workspaceId, kind).groupingBy { it ?: default }.eachCount()
    }

    fun create(workspaceId: Long, kind: DesignCatalogKind, name: String): DesignCatalog {
        // Called for its side effect: the default exists before any other catalog, and on an empty
        // workspace the first call creates it.
        defaultOf(workspaceId, kind) // the default exists (so it keeps position one)
        val trimmed = cleanName(name)
        if (repository(kind).findByWorkspaceIdAndName(workspaceId, trimmed) != null) {
            throw DesignCatalogNameTakenException(trimmed)
        }
        val saved = save(kind, made(kind, workspaceId, trimmed, isDefault = false))
        audit.record(workspaceId, WorkspaceAuditCategory.WORKSPACE,
            "${label(kind)} catalog $trimmed added")
        return saved
    }

    fun rename(workspaceId: Long, kind: DesignCatalogKind, id: Long, name: String): DesignCatalog {
        val catalog = catalog(workspaceId, kind, id)
        val trimmed = cleanName(name)
        // Renaming to the catalog's current name returns before the taken-name check, so it never
        // fails and writes no audit entry.
        if (trimmed == catalog.name) return catalog // no-op
        repository(kind).findByWorkspaceIdAndName(workspaceId, trimmed)?.let {
            // A match on this same id is allowed. Any other catalog with the name is a conflict.
            if (it.id != id) throw DesignCatalogNameTakenException(trimmed)
        }
        val previous = catalog.name
        catalog.name = trimmed
        val saved = save(kind, catalog)
        audit.record(workspaceId, WorkspaceAuditCategory.WORKSPACE,
            "${label(kind)} catalog $previous renamed to $trimmed")
        return saved
    }

    fun delete(workspaceId: Long, kind: DesignCatalogKind, id: Long) {
        val catalog = catalog(workspaceId, kind, id)
        // The default can never be removed, whatever it holds, because other lookups fall back to
        // it.
        if (catalog.isDefault) throw DesignCatalogDefaultException(catalog.name)
        // A catalog that no row references has no key in the map, so a missing key means zero
        // members.
        val memberCount = counts(workspaceId, kind)[id] ?: 0
        if (memberCount > 0) {
            throw DesignCatalogNotEmptyException(catalog.name, memberCount, kind.things)
        }
        deleteRow(kind, catalog)
        audit.record(workspaceId, WorkspaceAuditCategory.WORKSPACE,
            "${label(kind)} catalog ${catalog.name} removed")
    }

    // The catalog ids of every member row of the kind, across its tables.
    private fun membersOf(workspaceId: Long, kind: DesignCatalogKind): List<Long?> = when (kind) {
        // Images are counted across three tables. Only rows with a null versionOf count, so a
        // catalog holding one image with three versions counts 1, not 4.
        DesignCatalogKind.IMAGE -> column(
            "select x.catalogId from DesignImage x where x.workspaceId = :w and x.versionOf is null",
            workspaceId,
        ) + column(
            "select x.catalogId from ExecutionPicture x where x.workspaceId = :w",
            workspaceId,
        ) + column(
            "select x.catalogId from TaskPicture x where x.workspaceId = :w",
            workspaceId,
        )
        DesignCatalogKind.WIREFRAME -> column(
            "select x.catalogId from Wireframe x where x.workspaceId = :w",
            workspaceId,
        )
        // As with images, only rows with a null versionOf are counted.
        DesignCatalogKind.VIDEO -> column(
            "select x.catalogId from DesignVideo x where x.workspaceId = :w and x.versionOf is null",
            workspaceId,
        )
        DesignCatalogKind.SHEET -> column(
            "select x.catalogId from Sheet x where x.workspaceId = :w",
            workspaceId,
        )
    }

    /**
     * The query is typed as java.lang.Long so that null catalog ids come back as null instead of
     * failing to unbox.
     */
    private fun column(query: String, workspaceId: Long): List<Long?> =
        entities.createQuery(query, Long::class.javaObjectType).setParameter("w", workspaceId).resultList
            .map { it?.toLong() }

    /**
     * The cast is needed because each repository is typed to its own catalog subclass; every one
     * is used through the shared DesignCatalog type.
     */
    @Suppress("UNCHECKED_CAST")
    private fun repository(kind: DesignCatalogKind): DesignCatalogRepository<DesignCatalog> =
        when (kind) {
            DesignCatalogKind.IMAGE -> images
            DesignCatalogKind.WIREFRAME -> wireframes
            DesignCatalogKind.VIDEO -> videos
            DesignCatalogKind.SHEET -> sheets
        } as DesignCatalogRepository<DesignCatalog>

    /**
     * Flushes right away, so the id is assigned and any database constraint error comes out here
     * rather than at commit.
     */
    private fun save(kind: DesignCatalogKind, catalog: DesignCatalog): DesignCatalog =
        repository(kind).saveAndFlush(catalog)

    private fun deleteRow(kind: DesignCatalogKind, catalog: DesignCatalog) {
        repository(kind).delete(catalog)
    }

    private fun made(kind: DesignCatalogKind, workspaceId: Long, name: String, isDefault: Boolean): DesignCatalog =
        when (kind) {
            DesignCatalogKind.IMAGE -> ImageCatalog(workspaceId, name, isDefault, who())
            DesignCatalogKind.WIREFRAME -> WireframeCatalog(workspaceId, name, isDefault, who())
            DesignCatalogKind.VIDEO -> VideoCatalog(workspaceId, name, isDefault, who())
            DesignCatalogKind.SHEET -> SheetCatalog(workspaceId, name, isDefault, who())
        }

    private fun cleanName(name: String): String {
        val trimmed = name.trim()
        // The length is checked after trimming, so padding spaces around a 120-character name are
        // accepted. Length counts UTF-16 chars.
        if (trimmed.isEmpty() || trimmed.length > NAME_LENGTH) {
            throw DesignCatalogNameInvalidException()
        }
        return trimmed
    }

    /** The person behind the create/rename: the signed-in user, else the actor
     *  from [ActingIn], else the system. */
    private fun who(): String {
        val auth = SecurityContextHolder.getContext().authentication
            ?.takeIf { it.isAuthenticated && it !is AnonymousAuthenticationToken }
        // Order of preference: the authenticated non-anonymous user, then the ActingIn actor, then
        // "orknux".
        return auth?.name ?: ActingIn.actor() ?: "orknux"
    }

    companion object {
        /** The longest catalog name allowed, for all four kinds. */
        const val NAME_LENGTH = 120
        /** The name of every workspace's default catalog, across the four kinds. */
        const val FIRST = "General"

        /**
         * Used as the leading word in audit messages, such as "Image catalog X added".
         */
        fun label(kind: DesignCatalogKind): String = when (kind) {
            DesignCatalogKind.IMAGE -> "Image"
            DesignCatalogKind.WIREFRAME -> "Wireframe"
            DesignCatalogKind.VIDEO -> "Video"
            DesignCatalogKind.SHEET -> "Sheet"
        }
    }
}
