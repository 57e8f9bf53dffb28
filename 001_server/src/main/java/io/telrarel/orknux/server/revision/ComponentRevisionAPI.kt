package io.telrarel.orknux.server.revision

import io.telrarel.orknux.server.action.FunctionNameTakenException
import io.telrarel.orknux.server.action.FunctionScope
import io.telrarel.orknux.server.action.WorkflowFunctionRepository
import io.telrarel.orknux.server.agent.AgentNameTakenException
import io.telrarel.orknux.server.agent.AgentRepository
import io.telrarel.orknux.server.agent.AgentSkillRepository
import io.telrarel.orknux.server.agent.AgentToolRepository
import io.telrarel.orknux.server.agent.SkillNameTakenException
import io.telrarel.orknux.server.agent.ToolNameTakenException
import io.telrarel.orknux.server.design.DocumentAPI
import io.telrarel.orknux.server.diagram.DiagramAPI
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import java.time.OffsetDateTime
import org.springframework.context.annotation.Lazy
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional
import tools.jackson.databind.ObjectMapper

/**
 * A component's history over GraphQL: the revisions [ComponentRevisionRecorder] kept of it, each
 * read as a person would and against the one before, and put back. Putting one back is a save of
 * its own, so it is a revision too.
 */
@Controller
class ComponentRevisionAPI(
    private val revisions: ComponentRevisionRepository,
    private val recorder: ComponentRevisionRecorder,
    private val changes: RevisionChanges,
    private val agents: AgentRepository,
    private val tools: AgentToolRepository,
    private val skills: AgentSkillRepository,
    private val functions: WorkflowFunctionRepository,
    @param:Lazy private val documentApi: DocumentAPI,
    @param:Lazy private val diagramApi: DiagramAPI,
    private val access: WorkspaceAccess,
    private val audit: WorkspaceAuditRecorder,
    private val mapper: ObjectMapper,
) {

    /** The component's revisions, newest first, each with the one it followed. */
    @QueryMapping
    @Transactional(readOnly = true)
    fun componentRevisions(@Argument kind: ComponentRevisionKind, @Argument componentId: Long, @Argument limit: Int?): List<ComponentRevisionView> {
        // One more than the page is fetched so the last shown revision still knows the one it
        // followed. With limit 3, four are read and the fourth only names the third's predecessor.
        // No limit means MOST, so 51 are read.
        val held = recorder.history(kind, componentId, (limit ?: MOST) + 1)
        // Visibility is checked against the newest revision's workspace only. An empty history
        // skips the check and lists nothing.
        held.firstOrNull()?.let { access.requireVisible(revision(it.id).workspaceId) }
        // Each view carries the next older revision's id. The oldest one held gets null.
        return held.take(limit ?: MOST).mapIndexed { at, it -> ComponentRevisionView(it, held.getOrNull(at + 1)?.id) }
    }

    /** What the revision keeps, as readable JSON with ids shown by name. */
    @QueryMapping
    @Transactional(readOnly = true)
    fun componentRevisionContent(@Argument id: Long): RevisionContent {
        val revision = visible(id)
        return RevisionContent(changes.readable(revision.snapshot, revision.kind), "json")
    }

    /** What changed from the revision before it to this one; a first revision changed nothing. */
    @QueryMapping
    @Transactional(readOnly = true)
    fun componentRevisionChanges(@Argument id: Long): List<RevisionChange> {
        val revision = visible(id)
        // The line runs newest first, so the id after this one is the revision it followed.
        val line = revisions.idsNewestFirst(revision.kind, revision.componentId)
        // The oldest revision has nothing after it, so it shows no changes.
        val before = line.getOrNull(line.indexOf(id) + 1) ?: return emptyList()
        return changes.between(revision(before).snapshot, revision.snapshot, revision.kind)
    }

    /** Puts the component back to the state the revision keeps. */
    @MutationMapping
    @Transactional
    fun restoreComponentRevision(@Argument id: Long): Boolean {
        val revision = revision(id)
        // Putting a revision back needs administering the workspace; reading it needs only
        // visibility.
        access.requireAdministers(revision.workspaceId)
        // A lambda, so the exception is only built when the component is gone.
        val gone = { RevisionComponentGoneException(revision.kind, revision.componentId) }
        // The name comes from the snapshot. Restoring an old name fails when another component in
        // the workspace holds it now.
        val name = ComponentSnapshot.nameIn(revision.snapshot, mapper)
        when (revision.kind) {
            ComponentRevisionKind.AGENT -> {
                val agent = agents.findByIdOrNull(revision.componentId) ?: throw gone()
                // The component itself is left out, so it may get back its own current name.
                agents.findByWorkspaceIdAndName(agent.workspaceId, name)?.takeIf { it.id != agent.id }?.let { throw AgentNameTakenException(name) }
                // Provenance is not in the snapshot, so restore leaves it as it was; it is set
                // fresh below.
                ComponentSnapshot.restore(agent, revision.snapshot, mapper)
                agent.lastModifiedAt = OffsetDateTime.now()
                agent.lastModifiedBy = currentUser()
                // Saving through the recorder makes the restore a revision of its own.
                recorder.saved(agents.save(agent))
            }
            ComponentRevisionKind.TOOL -> {
                val tool = tools.findByIdOrNull(revision.componentId) ?: throw gone()
                tools.findByWorkspaceIdAndName(tool.workspaceId, name)?.takeIf { it.id != tool.id }?.let { throw ToolNameTakenException(name) }
                ComponentSnapshot.restore(tool, revision.snapshot, mapper)
                tool.lastModifiedAt = OffsetDateTime.now()
                tool.lastModifiedBy = currentUser()
                recorder.saved(tools.save(tool))
            }
            ComponentRevisionKind.SKILL -> {
                val skill = skills.findByIdOrNull(revision.componentId) ?: throw gone()
                skills.findByWorkspaceIdAndName(skill.workspaceId, name)?.takeIf { it.id != skill.id }?.let { throw SkillNameTakenException(name) }
                ComponentSnapshot.restore(skill, revision.snapshot, mapper)
                skill.lastModifiedAt = OffsetDateTime.now()
                skill.lastModifiedBy = currentUser()
                recorder.saved(skills.save(skill))
            }
            ComponentRevisionKind.FUNCTION -> {
                val function = functions.findByIdOrNull(revision.componentId) ?: throw gone()
                // Only workspace-scoped functions are put back. The refusal names the function as
                // it is now, not as the snapshot has it.
                if (function.scope != FunctionScope.WORKSPACE) throw RevisionNotRestorableException(function.name)
                functions.findByWorkspaceIdAndName(revision.workspaceId, name)?.takeIf { it.id != function.id }?.let { throw FunctionNameTakenException(name) }
                ComponentSnapshot.restore(function, revision.snapshot, mapper)
                function.lastModifiedAt = OffsetDateTime.now()
                function.lastModifiedBy = currentUser()
                recorder.saved(functions.save(function))
            }
            // Documents and diagrams are put back by their own APIs, which read their own snapshot
            // shapes.
            ComponentRevisionKind.DOCUMENT -> documentApi.restore(revision.componentId, revision.snapshot)
            ComponentRevisionKind.DIAGRAM -> diagramApi.restore(revision.componentId, revision.snapshot)
            // A workflow's history is its publications, so no revision of it is put back here.
            ComponentRevisionKind.WORKFLOW -> throw RevisionNotRestorableException(revision.name)
        }
        // The kind is shown capitalised, so AGENT reads as "Agent", followed by the snapshot's
        // name.
        audit.record(revision.workspaceId, auditCategory(revision.kind), "${revision.kind.name.lowercase().replaceFirstChar { it.uppercase() }} $name put back to its revision of ${revision.savedAt}")
        return true
    }

    private fun revision(id: Long) = revisions.findByIdOrNull(id) ?: throw ComponentRevisionNotFoundException(id)

    private fun visible(id: Long) = revision(id).also { access.requireVisible(it.workspaceId) }

    /**
     * Agents, tools and skills are audited together, and so are functions and workflows.
     */
    private fun auditCategory(kind: ComponentRevisionKind) = when (kind) {
        ComponentRevisionKind.AGENT, ComponentRevisionKind.TOOL, ComponentRevisionKind.SKILL -> WorkspaceAuditCategory.AGENT
        ComponentRevisionKind.FUNCTION, ComponentRevisionKind.WORKFLOW -> WorkspaceAuditCategory.WORKFLOW
        ComponentRevisionKind.DOCUMENT, ComponentRevisionKind.DIAGRAM -> WorkspaceAuditCategory.WORKSPACE
    }

    /**
     * Falls back to "system" when no one is signed in.
     */
    private fun currentUser(): String = SecurityContextHolder.getContext().authentication?.name ?: "system"

    private companion object {
        /** The most revisions one listing shows when no limit is asked for. */
        const val MOST = 50
    }
}
