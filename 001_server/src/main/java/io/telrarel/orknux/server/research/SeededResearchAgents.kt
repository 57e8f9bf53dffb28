package io.telrarel.orknux.server.research

import io.telrarel.orknux.server.agent.AgentRepository
import io.telrarel.orknux.server.dependency.ComponentDependants
import io.telrarel.orknux.server.dependency.DependencyKind
import io.telrarel.orknux.server.revision.ComponentRevisionKind
import io.telrarel.orknux.server.revision.ComponentRevisionRepository
import io.telrarel.orknux.server.security.ActingIn
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import org.slf4j.LoggerFactory
import org.springframework.data.domain.Pageable
import org.springframework.stereotype.Component
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.TransactionTemplate

/**
 * Removes the research agents that an earlier version seeded into a workspace.
 *
 * Only agents matching a seeded name and the opening of its description are
 * considered, and of those:
 * - an agent that has revisions is kept;
 * - an agent another component depends on is kept.
 */
@Component
class SeededResearchAgents(
    private val agents: AgentRepository,
    private val revisions: ComponentRevisionRepository,
    private val dependants: ComponentDependants,
    private val audit: WorkspaceAuditRecorder,
    transactions: PlatformTransactionManager,
) {
    /**
     * Failed deletions are logged at info level only; they do not fail the whole call.
     */
    private val log = LoggerFactory.getLogger(javaClass)
    /**
     * Each deletion runs in its own transaction, so one failure leaves the others committed.
     */
    private val writing = TransactionTemplate(transactions)

    /** Deletes each agent in its own transaction and returns the names of those deleted. */
    fun retire(workspaceId: Long): List<String> =
        agents
            .findByWorkspaceId(workspaceId, Pageable.unpaged())
            .content
            .filter { agent ->
                SEEDED.any { seeded ->
                    seeded.name == agent.name &&
                        // "What it does", in the seeded form: the same
                        // sentence, not the whole.
                        agent.description?.startsWith(firstSentence(seeded.description)) == true
                }
            }
            .mapNotNull { agent ->
                val id = agent.id ?: return@mapNotNull null
                // Revisions are checked before dependants; either one keeps the agent, and the
                // checks run outside the deleting transaction.
                when {
                    // Someone changed it: their work, whatever its name says.
                    revisions.idsNewestFirst(ComponentRevisionKind.AGENT, id).isNotEmpty() -> null
                    // Something depends on it: not ours to take out from under it.
                    dependants.of(DependencyKind.AGENT, id).isNotEmpty() -> null
                    else -> try {
                        // The deletion and its audit entry are attributed to ACTOR within the
                        // workspace.
                        ActingIn.run(workspaceId, ACTOR) {
                            // Deletion and audit entry commit together or not at all.
                            writing.executeWithoutResult {
                                agents.deleteById(id)
                                audit.record(
                                    workspaceId,
                                    WorkspaceAuditCategory.AGENT,
                                    "Agent ${agent.name} deleted: made by an earlier version for research, and never used",
                                )
                            }
                        }
                        // Only names whose deletion completed without throwing are returned.
                        agent.name
                    } catch (t: Throwable) {
                        // Best effort: a failed deletion keeps the agent and is only logged.
                        log.info("Kept agent {} of workspace {}: {}", agent.name, workspaceId, t.message)
                        // Any Throwable, errors included, is caught here and reported as the agent
                        // being kept.
                        null
                    }
                }
            }

    private companion object {
        /** The actor the deletions are attributed to. */
        const val ACTOR = "Orknux"

        /** The research agents that earlier versions seeded. */
        val SEEDED = listOf(ResearchModes.PLANNER, ResearchModes.WRITER, ResearchModes.REVIEWER)

        /**
         * Text up to the first ". ", plus a period: "Plans steps. Then writes." gives "Plans
         * steps."; with no ". " the whole text gets a period added, so a description already
         * ending in "." would end in "..".
         */
        fun firstSentence(description: String): String = description.substringBefore(". ") + "."
    }
}
