package io.telrarel.orknux.server.revision

import io.telrarel.orknux.server.action.WorkflowFunction
import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.agent.AgentSkill
import io.telrarel.orknux.server.agent.AgentTool
import io.telrarel.orknux.server.design.DesignDocument
import io.telrarel.orknux.server.diagram.Diagram
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.server.workflow.WorkflowPublication
import io.telrarel.orknux.server.workflow.WorkflowPublicationRepository
import java.time.OffsetDateTime
import org.springframework.data.domain.PageRequest
import org.springframework.stereotype.Service
import tools.jackson.databind.ObjectMapper

/**
 * Records versions of every versioned component: [saved] takes the
 * just-saved state of a function, tool, skill, agent, document or diagram
 * and stores it as a revision.
 *
 * Publications have their own sink ([published]).
 */
@Service
class ComponentRevisionRecorder(
    private val revisions: ComponentRevisionRepository,
    private val publications: WorkflowPublicationRepository,
    private val mapper: ObjectMapper,
    private val tuning: Tuning = Tuning.DEFAULTS,
) {
    /**
     * Records a revision from [subject], which is built only for kinds
     * released on [ComponentRelease.SAVE]. Kinds kept by count are pruned
     * right after.
     */
    fun saved(kind: ComponentRevisionKind, subject: () -> RevisionSubject) {
        // The kind check comes before subject() so the snapshot, which may serialize the whole
        // component, is never built for kinds not released on save.
        if (kind.release != ComponentRelease.SAVE) return
        val held = subject()
        revisions.save(
            ComponentRevision(
                kind = kind,
                workspaceId = held.workspaceId,
                componentId = held.componentId,
                name = held.name.take(NAME_LENGTH),
                savedAt = held.savedAt,
                savedBy = held.savedBy.take(NAME_LENGTH),
                snapshot = held.snapshot,
                door = held.door,
            )
        )
        // Pruning runs after the save so the new row counts toward the cap; with a cap of 5 and 5
        // rows held, the sixth is saved and the oldest dropped.
        if (kind.keptByCount) prune(kind, held.componentId)
    }

    /** Records a revision of a function. */
    fun saved(function: WorkflowFunction) {
        // A function without a workspace or id is not yet persisted, so nothing is recorded.
        val workspaceId = function.workspaceId ?: return
        val id = function.id ?: return
        saved(ComponentRevisionKind.FUNCTION) {
            RevisionSubject(workspaceId, id, function.name, function.lastModifiedAt, function.lastModifiedBy, ComponentSnapshot.of(function, mapper))
        }
    }

    /** Records a revision of a tool. */
    fun saved(tool: AgentTool) {
        val id = tool.id ?: return
        saved(ComponentRevisionKind.TOOL) {
            RevisionSubject(tool.workspaceId, id, tool.name, tool.lastModifiedAt, tool.lastModifiedBy, ComponentSnapshot.of(tool, mapper))
        }
    }

    /** Records a revision of a skill. */
    fun saved(skill: AgentSkill) {
        val id = skill.id ?: return
        saved(ComponentRevisionKind.SKILL) {
            RevisionSubject(skill.workspaceId, id, skill.name, skill.lastModifiedAt, skill.lastModifiedBy, ComponentSnapshot.of(skill, mapper))
        }
    }

    /** Records a revision of an agent; temporary agents are skipped. */
    fun saved(agent: Agent) {
        val id = agent.id ?: return
        // Temporary agents get no history, and their snapshot is never built.
        if (agent.temporary) return
        saved(ComponentRevisionKind.AGENT) {
            RevisionSubject(agent.workspaceId, id, agent.name, agent.lastModifiedAt, agent.lastModifiedBy, ComponentSnapshot.of(agent, mapper))
        }
    }

    /** Records a revision of a versioned document. */
    fun saved(document: DesignDocument) {
        val id = document.id ?: return
        saved(ComponentRevisionKind.DOCUMENT) {
            RevisionSubject(document.workspaceId, id, document.name, document.updatedAt, document.updatedBy, ComponentSnapshot.of(document, mapper), document.updatedVia)
        }
    }

    /**
     * Records a revision of a diagram. [snapshot] is evaluated only when a
     * revision is actually recorded.
     */
    fun saved(diagram: Diagram, snapshot: () -> String) {
        val id = diagram.id ?: return
        saved(ComponentRevisionKind.DIAGRAM) {
            RevisionSubject(diagram.workspaceId, id, diagram.name, diagram.updatedAt, diagram.updatedBy, snapshot(), diagram.updatedVia)
        }
    }

    /**
     * Drops a component's revisions beyond its kind's kept count, keeping
     * the newest. Returns how many were dropped.
     */
    fun prune(kind: ComponentRevisionKind, componentId: Long): Int {
        val kept = keptPer(kind) ?: return 0
        // Newest-first order means drop(kept) leaves exactly the oldest rows; with 7 ids and kept
        // 5, the last 2 ids are deleted.
        val beyond = revisions.idsNewestFirst(kind, componentId).drop(kept)
        // The empty check skips a batch delete when the component is already within its cap.
        if (beyond.isNotEmpty()) revisions.deleteAllByIdInBatch(beyond)
        return beyond.size
    }

    /**
     * One kind's whole table in one pass: a single aggregation finds every
     * component holding more than the cap, and each of them is pruned.
     */
    fun pruneAll(kind: ComponentRevisionKind): Int {
        val kept = keptPer(kind) ?: return 0
        var total = 0
        // Only components over the cap come back from the aggregation, so components within it
        // cost no per-component query.
        revisions.componentsHoldingMoreThan(kind, kept.toLong()).forEach { componentId ->
            total += prune(kind, componentId)
        }
        return total
    }

    /**
     * The versions a kind keeps per component, or null when the kind isn't
     * kept by count or its tuned value isn't positive.
     */
    private fun keptPer(kind: ComponentRevisionKind) = when (kind) {
        // A tuned value of zero or below yields null, which turns pruning off for the kind rather
        // than deleting everything.
        ComponentRevisionKind.DOCUMENT -> tuning.get(Tunable.DOCUMENT_VERSIONS_KEPT).takeIf { it > 0 }
        ComponentRevisionKind.DIAGRAM -> tuning.get(Tunable.DIAGRAM_VERSIONS_KEPT).takeIf { it > 0 }
        else -> null
    }

    /** Records a publication, stamped with the current time. */
    fun published(workflowId: Long, graph: String, by: String, restoredFrom: Long? = null): WorkflowPublication = publications.save(
        WorkflowPublication(
            workflowId = workflowId,
            publishedAt = OffsetDateTime.now(),
            publishedBy = by,
            graph = graph,
            restoredFromId = restoredFrom,
        ),
    )

    /** Drops a component's history; publications are untouched. */
    fun forget(kind: ComponentRevisionKind, componentId: Long) {
        // Kinds that are not stored have no rows, so the delete query is skipped.
        if (!kind.stored) return
        revisions.deleteByKindAndComponentId(kind, componentId)
    }

    /**
     * Only stored kinds have rows; the limit is clamped to 1..[MOST].
     */
    fun history(kind: ComponentRevisionKind, componentId: Long, limit: Int): List<RevisionSummary> = if (!kind.stored) {
        emptyList()
    } else {
        // A limit of 0 or less still asks for one row and anything above 200 asks for 200, since
        // PageRequest rejects a size below 1.
        revisions.summaries(kind, componentId, PageRequest.of(0, limit.coerceIn(1, MOST)))
    }

    /**
     * NAME_LENGTH caps both the stored name and the savedBy value, so longer values are cut to
     * their first 120 characters.
     */
    private companion object {
        /** The cap on any one history listing. */
        const val MOST = 200

        const val NAME_LENGTH = 120
    }
}
