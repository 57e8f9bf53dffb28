package io.telrarel.orknux.server.memory

import io.telrarel.orknux.server.agent.AgentRepository
import io.telrarel.orknux.server.recyclebin.RecycleBin
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import org.springframework.data.domain.Sort
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional

/**
 * A workspace's memory catalogs and memories over GraphQL: whoever sees the workspace reads them,
 * whoever administers it changes them. Agents are granted catalogs by name, so renaming a catalog
 * renames the grants and removing it takes them away.
 */
@Controller
class MemoryAPI(
    private val catalogs: MemoryCatalogRepository,
    private val memories: MemoryRepository,
    private val agents: AgentRepository,
    private val access: WorkspaceAccess,
    private val audit: WorkspaceAuditRecorder,
    private val recycleBin: RecycleBin,
) {

    @QueryMapping
    fun memoryCatalogs(@Argument workspaceId: Long): List<MemoryCatalogView> {
        // Visibility alone is enough to list; a workspace with no catalogs gets an empty list.
        access.requireVisible(workspaceId)
        return catalogs.findByWorkspaceIdOrderByNameAsc(workspaceId).map(::view)
    }

    @QueryMapping
    fun memories(@Argument catalogId: Long): List<MemoryView> {
        // A missing catalog is refused as not found before any access check runs.
        val catalog = heldCatalog(catalogId)
        access.requireVisible(catalog.workspaceId)
        return memories.findByCatalogIdOrderByTitleAsc(catalogId).map(::view)
    }

    /** The workspace's first catalog is its default one. */
    @MutationMapping
    @Transactional
    fun createMemoryCatalog(@Argument workspaceId: Long, @Argument name: String): MemoryCatalogView {
        access.requireAdministers(workspaceId)
        val catalog = MemoryCatalog(
            workspaceId = workspaceId,
            name = freeName(workspaceId, name.trim(), null),
            isDefault = catalogs.findByWorkspaceIdOrderByNameAsc(workspaceId).isEmpty(),
            createdBy = currentUser(),
        )
        // The audit line uses the name as saved, after trimming.
        return view(catalogs.save(catalog)).also {
            audit.record(workspaceId, WorkspaceAuditCategory.MEMORY, "Memory catalog ${it.name} created")
        }
    }

    @MutationMapping
    @Transactional
    fun renameMemoryCatalog(@Argument id: Long, @Argument name: String): MemoryCatalogView {
        val catalog = heldCatalog(id)
        access.requireAdministers(catalog.workspaceId)
        val was = catalog.name
        // The catalog's own id is passed, so renaming it to the name it already has is not refused
        // as taken.
        catalog.name = freeName(catalog.workspaceId, name.trim(), catalog.id)
        // Agents hold grants by name, so every agent holding the old name is moved to the new one
        // in this transaction. Without this their grants would point at no catalog.
        agents.findByWorkspaceId(catalog.workspaceId, Sort.by("id")).filter { was in it.memoryCatalogs }.forEach {
            it.memoryCatalogs.replaceAll { held -> if (held == was) catalog.name else held }
            agents.save(it)
        }
        return view(catalogs.save(catalog)).also {
            audit.record(catalog.workspaceId, WorkspaceAuditCategory.MEMORY, "Memory catalog $was renamed ${it.name}")
        }
    }

    /** Removes the catalog with its memories, and the agents' grants of it. */
    @MutationMapping
    @Transactional
    fun deleteMemoryCatalog(@Argument id: Long): Boolean {
        val catalog = heldCatalog(id)
        access.requireAdministers(catalog.workspaceId)
        // Agents are matched by the catalog's name before anything is removed, while that name
        // still identifies the grant.
        val granted = agents.findByWorkspaceId(catalog.workspaceId, Sort.by("id")).filter { catalog.name in it.memoryCatalogs }
        val held = memories.findByCatalogIdOrderByTitleAsc(id)
        // The catalog, its memories and the ids of the agents that held it go to the recycle bin
        // before any of them is changed or deleted.
        recycleBin.bin(catalog, held, granted.mapNotNull { it.id })
        granted.forEach {
            it.memoryCatalogs.removeAll { held -> held == catalog.name }
            agents.save(it)
        }
        // Memories go before the catalog, so none is left naming a catalog that is gone.
        memories.deleteAll(held)
        catalogs.delete(catalog)
        audit.record(catalog.workspaceId, WorkspaceAuditCategory.MEMORY, "Memory catalog ${catalog.name} removed")
        return true
    }

    /** Files a memory in [UpdateMemoryInput.catalogId], or in the workspace's default catalog. */
    @MutationMapping
    @Transactional
    fun createMemory(@Argument workspaceId: Long, @Argument input: UpdateMemoryInput): MemoryView {
        access.requireAdministers(workspaceId)
        // A catalog from another workspace is refused exactly as a missing one is. With no catalog
        // id, the memory goes to the default catalog.
        val catalog = input.catalogId?.let { heldCatalog(it).takeIf { c -> c.workspaceId == workspaceId } ?: throw MemoryCatalogNotFoundException(it) }
            ?: defaultCatalog(workspaceId)
        val memory = Memory(
            catalogId = requireNotNull(catalog.id),
            title = input.title,
            content = input.content,
            createdBy = currentUser(),
            lastModifiedBy = currentUser(),
        )
        return view(memories.save(memory)).also {
            audit.record(workspaceId, WorkspaceAuditCategory.MEMORY, "Memory ${it.title} added to ${catalog.name}")
        }
    }

    @MutationMapping
    @Transactional
    fun updateMemory(@Argument id: Long, @Argument input: UpdateMemoryInput): MemoryView {
        val memory = memories.findByIdOrNull(id) ?: throw MemoryNotFoundException(id)
        val catalog = heldCatalog(memory.catalogId)
        access.requireAdministers(catalog.workspaceId)
        // Moving is allowed only within the memory's own workspace, so the audit below can name
        // the old catalog's workspace.
        input.catalogId?.let {
            heldCatalog(it).takeIf { c -> c.workspaceId == catalog.workspaceId } ?: throw MemoryCatalogNotFoundException(it)
            memory.catalogId = it
        }
        memory.title = input.title
        memory.content = input.content
        memory.lastModifiedAt = OffsetDateTime.now()
        memory.lastModifiedBy = currentUser()
        return view(memories.save(memory)).also {
            audit.record(catalog.workspaceId, WorkspaceAuditCategory.MEMORY, "Memory ${it.title} changed")
        }
    }

    @MutationMapping
    @Transactional
    fun deleteMemory(@Argument id: Long): Boolean {
        val memory = memories.findByIdOrNull(id) ?: throw MemoryNotFoundException(id)
        val catalog = heldCatalog(memory.catalogId)
        access.requireAdministers(catalog.workspaceId)
        // The memory is binned while it still exists, then deleted.
        recycleBin.bin(memory, catalog.workspaceId)
        memories.delete(memory)
        audit.record(catalog.workspaceId, WorkspaceAuditCategory.MEMORY, "Memory ${memory.title} removed")
        return true
    }

    private fun heldCatalog(id: Long): MemoryCatalog = catalogs.findByIdOrNull(id) ?: throw MemoryCatalogNotFoundException(id)

    /** The workspace's default catalog, made as "General" when it has none. */
    private fun defaultCatalog(workspaceId: Long): MemoryCatalog {
        val all = catalogs.findByWorkspaceIdOrderByNameAsc(workspaceId)
        // When no catalog is flagged default, the first by name stands in. "General" is created,
        // flagged default, only when the workspace has no catalog at all.
        return all.firstOrNull { it.isDefault } ?: all.firstOrNull()
            ?: catalogs.save(MemoryCatalog(workspaceId = workspaceId, name = "General", isDefault = true, createdBy = currentUser()))
    }

    private fun freeName(workspaceId: Long, name: String, self: Long?): String {
        // Names match exactly as given, and callers trim first. [self] is null for a new catalog,
        // so any match is a clash.
        catalogs.findByWorkspaceIdAndName(workspaceId, name)?.takeIf { it.id != self }?.let { throw MemoryCatalogNameTakenException(name) }
        return name
    }

    private fun view(catalog: MemoryCatalog) = MemoryCatalogView(
        id = requireNotNull(catalog.id),
        workspaceId = catalog.workspaceId,
        name = catalog.name,
        isDefault = catalog.isDefault,
        memoryCount = memories.countByCatalogId(requireNotNull(catalog.id)).toInt(),
        createdAt = catalog.createdAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
        createdBy = catalog.createdBy,
    )

    private fun view(memory: Memory) = MemoryView(
        id = requireNotNull(memory.id),
        catalogId = memory.catalogId,
        title = memory.title,
        content = memory.content,
        createdAt = memory.createdAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
        createdBy = memory.createdBy,
        lastModifiedAt = memory.lastModifiedAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
        lastModifiedBy = memory.lastModifiedBy,
    )

    /**
     * Falls back to "system" when no one is authenticated.
     */
    private fun currentUser(): String = SecurityContextHolder.getContext().authentication?.name ?: "system"
}
