package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.recyclebin.RecycleBin
import io.telrarel.orknux.server.revision.ComponentRevisionKind
import io.telrarel.orknux.server.revision.ComponentRevisionRecorder
import io.telrarel.orknux.server.revision.ComponentSnapshot
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional
import tools.jackson.databind.ObjectMapper

/**
 * A workspace's skills and skill catalogs over GraphQL. A skill is filed in a catalog under a key
 * unique in the workspace; agents read the skills of the catalogs they are granted, so a catalog
 * still granted to agents is not removed.
 */
@Controller
class SkillAPI(
    private val skills: AgentSkillRepository,
    private val catalogs: SkillCatalogRepository,
    private val agents: AgentRepository,
    private val access: WorkspaceAccess,
    private val audit: WorkspaceAuditRecorder,
    private val recycleBin: RecycleBin,
    private val revisions: ComponentRevisionRecorder,
    private val mapper: ObjectMapper,
) {

    /** A page of the workspace's skills, of catalog [only] alone when it is given. */
    @QueryMapping
    fun workspaceSkills(@Argument workspaceId: Long, @Argument only: Long?, @Argument page: Int?, @Argument size: Int?): SkillPage {
        // Access is checked before the query, so a workspace the caller cannot see is refused
        // instead of paged.
        access.requireVisible(workspaceId)
        // Pages count from 0 and are sorted by name. For example, page 2 with the default size of
        // 50 holds the 101st to the 150th skill.
        val asked = PageRequest.of(page ?: 0, size ?: DEFAULT_PAGE, Sort.by("name"))
        val found = if (only == null) skills.findByWorkspaceId(workspaceId, asked)
            else skills.findByWorkspaceIdAndCatalogId(workspaceId, only, asked)
        return SkillPage(found, ::view)
    }

    /** Null when there is no skill [id]. */
    @QueryMapping
    fun skill(@Argument id: Long): SkillView? {
        // The workspace is known only from the skill, so the lookup comes first. A missing id
        // gives null before any access check.
        val skill = skills.findByIdOrNull(id) ?: return null
        access.requireVisible(skill.workspaceId)
        return view(skill)
    }

    /**
     * Catalogs come in name order, and each view runs its own count of the catalog's skills.
     */
    @QueryMapping
    fun skillCatalogs(@Argument workspaceId: Long): List<SkillCatalogView> {
        access.requireVisible(workspaceId)
        return catalogs.findByWorkspaceIdOrderByNameAsc(workspaceId).map(::view)
    }

    /**
     * Files a new skill in catalog [CreateSkillInput.catalogId], or in the workspace's first
     * catalog when none is named (made, as "General", when the workspace has none yet). Its key
     * is the one asked for, or one made from its name with a suffix that keeps it free.
     */
    @MutationMapping
    @Transactional
    fun createSkill(@Argument input: CreateSkillInput): SkillView {
        // Access is checked before anything is read or made, including the "General" catalog
        // below.
        access.requireAdministers(input.workspaceId)
        // The name is checked before a catalog is chosen, so a taken name fails before a "General"
        // catalog is made.
        val name = nameOf(input.workspaceId, input.name, null)
        // A named catalog must be in this workspace. With none named, the first by name is used.
        // Only an empty workspace gets "General", made through createSkillCatalog and audited
        // there too.
        val catalog = input.catalogId?.let { catalogOf(input.workspaceId, it) }
            ?: catalogs.findByWorkspaceIdOrderByNameAsc(input.workspaceId).firstOrNull()
            ?: catalogOf(input.workspaceId, createSkillCatalog(input.workspaceId, "General").id)
        // A given key is trimmed and must be usable and free ignoring case. Otherwise it is
        // derived from the checked name and made free against the same case-blind lookup.
        val key = input.key?.trim()?.let { keyOf(input.workspaceId, it, null) }
            ?: SkillKeys.free(SkillKeys.derive(name)) { skills.findByWorkspaceIdAndKeyIgnoreCase(input.workspaceId, it) != null }
        val skill = AgentSkill(
            workspaceId = input.workspaceId,
            catalogId = requireNotNull(catalog.id),
            name = name,
            key = key,
            description = input.description,
            content = input.content?.let(::contentOf) ?: "",
            lastModifiedBy = currentUser(),
        )
        // Auditing after the save lets the message carry the stored name.
        return view(skills.save(skill)).also {
            audit.record(input.workspaceId, WorkspaceAuditCategory.AGENT, "Skill ${it.name} created in ${catalog.name}")
        }
    }

    /** Changes what [input] gives; what it leaves out stays as it is. */
    @MutationMapping
    @Transactional
    fun updateSkill(@Argument id: Long, @Argument input: UpdateSkillInput): SkillView {
        // Unlike the skill query, a missing skill is refused here, not answered with null.
        val skill = skills.findByIdOrNull(id) ?: throw SkillNotFoundException(id)
        access.requireAdministers(skill.workspaceId)
        // The skill's own id is passed so that keeping its current name does not count as taken.
        input.name?.let { skill.name = nameOf(skill.workspaceId, it, skill.id) }
        input.key?.let { skill.key = keyOf(skill.workspaceId, it.trim(), skill.id) }
        input.description?.let { skill.description = it }
        input.content?.let { skill.content = contentOf(it) }
        // A skill moves only to a catalog of its own workspace.
        input.catalogId?.let { skill.catalogId = requireNotNull(catalogOf(skill.workspaceId, it).id) }
        skill.lastModifiedAt = OffsetDateTime.now()
        skill.lastModifiedBy = currentUser()
        // Only updates record a revision here, and they record the saved entity.
        return view(skills.save(skill).also { revisions.saved(it) }).also {
            audit.record(skill.workspaceId, WorkspaceAuditCategory.AGENT, "Skill ${it.name} changed")
        }
    }

    /**
     * The skill is binned, deleted and its revisions forgotten in one transaction, so a failure in
     * any step rolls back the others.
     */
    @MutationMapping
    @Transactional
    fun deleteSkill(@Argument id: Long): Boolean {
        val skill = skills.findByIdOrNull(id) ?: throw SkillNotFoundException(id)
        access.requireAdministers(skill.workspaceId)
        recycleBin.bin(skill)
        skills.delete(skill)
        revisions.forget(ComponentRevisionKind.SKILL, id)
        audit.record(skill.workspaceId, WorkspaceAuditCategory.AGENT, "Skill ${skill.name} removed")
        return true
    }

    @MutationMapping
    @Transactional
    fun createSkillCatalog(@Argument workspaceId: Long, @Argument name: String): SkillCatalogView {
        access.requireAdministers(workspaceId)
        val catalog = SkillCatalog(workspaceId = workspaceId, name = catalogNameOf(workspaceId, name, null), createdBy = currentUser())
        return view(catalogs.save(catalog)).also {
            audit.record(workspaceId, WorkspaceAuditCategory.AGENT, "Skill catalog ${it.name} created")
        }
    }

    /** Renames the catalog, and the grants of it that the workspace's agents hold. */
    @MutationMapping
    @Transactional
    fun renameSkillCatalog(@Argument id: Long, @Argument name: String): SkillCatalogView {
        val catalog = catalogs.findByIdOrNull(id) ?: throw SkillCatalogNotFoundException(id)
        access.requireAdministers(catalog.workspaceId)
        // Agents hold catalogs by name, not id, so the old name is kept to find their grants. For
        // example, ["Ops", "General"] becomes ["Runbooks", "General"] when Ops is renamed
        // Runbooks.
        val was = catalog.name
        catalog.name = catalogNameOf(catalog.workspaceId, name, catalog.id)
        // Every agent of the workspace is loaded and filtered in memory.
        agents.findByWorkspaceId(catalog.workspaceId, Sort.by("id")).filter { was in it.skillCatalogs }.forEach {
            it.skillCatalogs.replaceAll { held -> if (held == was) catalog.name else held }
            agents.save(it)
        }
        return view(catalogs.save(catalog)).also {
            audit.record(catalog.workspaceId, WorkspaceAuditCategory.AGENT, "Skill catalog $was renamed ${it.name}")
        }
    }

    /** Removes the catalog and its skills; refused while agents are granted it. */
    @MutationMapping
    @Transactional
    fun deleteSkillCatalog(@Argument id: Long): Boolean {
        val catalog = catalogs.findByIdOrNull(id) ?: throw SkillCatalogNotFoundException(id)
        access.requireAdministers(catalog.workspaceId)
        // Grants are matched by name. Holders are sorted by name, so the refusal lists them in
        // that order.
        val holders = agents.findByWorkspaceId(catalog.workspaceId, Sort.by("name")).filter { catalog.name in it.skillCatalogs }.map { it.name }
        if (holders.isNotEmpty()) throw SkillCatalogInUseException(catalog.name, holders)
        // One page of Int.MAX_VALUE reads every skill of the catalog at once, so all of them are
        // binned with it.
        val held = skills.findByWorkspaceIdAndCatalogId(catalog.workspaceId, requireNotNull(catalog.id), PageRequest.of(0, Int.MAX_VALUE)).content
        recycleBin.bin(catalog, held)
        // The skills are removed before the catalog that files them.
        skills.deleteAll(held)
        catalogs.delete(catalog)
        audit.record(catalog.workspaceId, WorkspaceAuditCategory.AGENT, "Skill catalog ${catalog.name} removed")
        return true
    }

    /**
     * Files a skill from the recycle bin again: in its catalog when that is still in the
     * workspace, else in the workspace's first; its key is made free again if another took it.
     */
    @Transactional
    fun recreateFromBin(workspaceId: Long, catalogId: Long?, snapshot: String): SkillView {
        // The snapshot's name must still be free, or the restore is refused.
        val name = nameOf(workspaceId, ComponentSnapshot.nameIn(snapshot, mapper), null)
        // The old catalog counts only if it still exists in this workspace. With no catalog left
        // at all, the refusal carries the old id, or 0 when there was none.
        val catalog = catalogId?.let { catalogs.findByIdOrNull(it) }?.takeIf { it.workspaceId == workspaceId }
            ?: catalogs.findByWorkspaceIdOrderByNameAsc(workspaceId).firstOrNull()
            ?: throw SkillCatalogNotFoundException(catalogId ?: 0)
        // The empty key is a placeholder. The snapshot fills the fields next.
        val skill = AgentSkill(workspaceId = workspaceId, catalogId = requireNotNull(catalog.id), name = name, key = "", lastModifiedBy = currentUser())
        ComponentSnapshot.restore(skill, snapshot, mapper)
        // Name and key are set after the restore, so the snapshot cannot bring back a name or key
        // that skipped the checks. A blank key is derived from the name, and a taken one is made
        // free.
        skill.name = name
        skill.key = SkillKeys.free(skill.key.ifBlank { SkillKeys.derive(name) }) { skills.findByWorkspaceIdAndKeyIgnoreCase(workspaceId, it) != null }
        return view(skills.save(skill))
    }

    /** Makes a catalog from the recycle bin again, with the skills it held. */
    @Transactional
    fun recreateCatalogFromBin(workspaceId: Long, snapshot: String): SkillCatalogView {
        val held = mapper.readTree(snapshot)
        val catalog = catalogs.save(
            SkillCatalog(workspaceId = workspaceId, name = catalogNameOf(workspaceId, held.path("name").asString(), null), createdBy = currentUser()),
        )
        // Each skill is restored into the new catalog inside this transaction, so one refused
        // skill undoes the catalog as well.
        held.path("skills").values().forEach { recreateFromBin(workspaceId, catalog.id, it.asString()) }
        return view(catalog)
    }

    /**
     * A catalog of another workspace is refused just as a missing one is.
     */
    private fun catalogOf(workspaceId: Long, id: Long): SkillCatalog =
        catalogs.findByIdOrNull(id)?.takeIf { it.workspaceId == workspaceId } ?: throw SkillCatalogNotFoundException(id)

    /**
     * [self] is the skill's own id on a rename and null for a new skill. Names match exactly,
     * while keys match ignoring case.
     */
    private fun nameOf(workspaceId: Long, said: String, self: Long?): String {
        val name = said.trim()
        if (name.isEmpty()) throw SkillNameInvalidException()
        skills.findByWorkspaceIdAndName(workspaceId, name)?.takeIf { it.id != self }?.let { throw SkillNameTakenException(name) }
        return name
    }

    /**
     * The key is not trimmed here; callers trim it. "Deploy" being taken refuses "deploy".
     */
    private fun keyOf(workspaceId: Long, key: String, self: Long?): String {
        if (!SkillKeys.usable(key)) throw SkillKeyInvalidException(key)
        skills.findByWorkspaceIdAndKeyIgnoreCase(workspaceId, key)?.takeIf { it.id != self }?.let { throw SkillKeyTakenException(key) }
        return key
    }

    private fun catalogNameOf(workspaceId: Long, said: String, self: Long?): String {
        val name = said.trim()
        if (name.isEmpty()) throw SkillCatalogNameInvalidException()
        catalogs.findByWorkspaceIdAndName(workspaceId, name)?.takeIf { it.id != self }?.let { throw SkillCatalogNameTakenException(name) }
        return name
    }

    /**
     * Only saved skills are viewed, so the id is always set.
     */
    private fun view(skill: AgentSkill) = SkillView(
        id = requireNotNull(skill.id),
        workspaceId = skill.workspaceId,
        catalogId = skill.catalogId,
        name = skill.name,
        key = skill.key,
        description = skill.description,
        content = skill.content,
        enabled = skill.enabled,
        lastModifiedAt = skill.lastModifiedAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
        lastModifiedBy = skill.lastModifiedBy,
    )

    private fun view(catalog: SkillCatalog) = SkillCatalogView(
        id = requireNotNull(catalog.id),
        workspaceId = catalog.workspaceId,
        name = catalog.name,
        skillCount = skills.countByCatalogId(requireNotNull(catalog.id)).toInt(),
        createdAt = catalog.createdAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
        createdBy = catalog.createdBy,
    )

    /** [said], which starts with the header the skill tools ask for: `---`, `name: ...`, `description: ...`, `---`. */
    private fun contentOf(said: String): String {
        // Leading blank lines are skipped and each header line is trimmed. "---\nname:
        // x\ndescription: y\n---\nbody" passes. The content is stored as given, untrimmed.
        val head = said.trimStart().lines().take(4).map { it.trim() }
        if (head.size < 4 || head[0] != "---" || !head[1].startsWith("name:") || !head[2].startsWith("description:") || head[3] != "---") {
            throw SkillContentInvalidException("A skill starts with a header: a line ---, a line name: ..., a line description: ... and a line --- again")
        }
        return said
    }

    /**
     * "system" stands in when no one is authenticated.
     */
    private fun currentUser(): String = SecurityContextHolder.getContext().authentication?.name ?: "system"

    companion object {
        const val DEFAULT_PAGE = 50
    }
}
