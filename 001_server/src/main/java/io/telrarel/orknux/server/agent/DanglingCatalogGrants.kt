package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.memory.MemoryCatalogRepository
import io.telrarel.orknux.server.security.ActingIn
import io.telrarel.orknux.server.variable.VariableCatalogRepository
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import org.slf4j.LoggerFactory
import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Component
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.TransactionTemplate

/**
 * Removes, at startup, the catalog grants that point at a catalog the agent's
 * workspace no longer has. It only ever removes what no longer has somewhere
 * to point.
 */
@Component
class DanglingCatalogGrants(
    private val agents: AgentRepository,
    private val memoryCatalogs: MemoryCatalogRepository,
    private val variableCatalogs: VariableCatalogRepository,
    private val audit: WorkspaceAuditRecorder,
    transactions: PlatformTransactionManager
) {

  private companion object {
    /** The actor the sweep's changes are made and recorded under. */
    const val ACTOR = "Orknux"
  }

  private val log = LoggerFactory.getLogger(javaClass)

  /** One transaction per agent. */
  private val writing = TransactionTemplate(transactions)

  /** Runs when the application is ready. */
  @EventListener(ApplicationReadyEvent::class)
  fun sweep() {
    for (agent in agents.findAll()) {
      // Any failure is caught per agent, so one bad agent doesn't stop the sweep of the rest.
      try {
        clear(agent)
      } catch (e: Throwable) {
        log.warn("Could not look for agent {}'s dangling catalog grants", agent.id, e)
      }
    }
  }

  /**
   * Removes from [agent] the catalogs its workspace no longer has.
   *
   * Returns what was removed, one entry per removed grant. Audited in the
   * agent's workspace when something changed there.
   */
  fun clear(agent: Agent): List<String> {
    // For example, memory grants [a, b] in a workspace that only has a give ["memory catalog b"].
    val workspace = agent.workspaceId
    // Only the names matter: a grant to a catalog of another workspace dies here too.
    val remembering = memoryCatalogs.findByWorkspaceIdOrderByNameAsc(workspace).map { it.name }.toSet()
    // Secret grants and variable grants are both checked against the variable catalogs' names, so
    // one set serves both.
    val keeping = variableCatalogs.findByWorkspaceIdOrderByNameAsc(workspace).map { it.name }.toSet()

    // What goes, as it will read in the audit.
    val removed: List<String> =
        agent.memoryCatalogs.filter { it !in remembering }.map { "memory catalog $it" } +
            agent.secretCatalogs.filter { it !in keeping }.map { "secrets of $it" } +
            agent.variableCatalogs.filter { it !in keeping }.map { "values of $it" }
    // With nothing to remove, no transaction is opened and nothing is audited.
    if (removed.isEmpty()) return removed

    ActingIn.run(workspace, ACTOR) {
      writing.executeWithoutResult {
        // The agent may have been deleted meanwhile; then there is nothing left to fix.
        val held = agents.findById(requireNotNull(agent.id)).orElse(null) ?: return@executeWithoutResult
        // The filters run again on the freshly loaded agent, not on the list computed above, so
        // the kept grants reflect what the agent holds now.
        held.memoryCatalogs = held.memoryCatalogs.filter { it in remembering }.toMutableList()
        held.secretCatalogs = held.secretCatalogs.filter { it in keeping }.toMutableList()
        held.variableCatalogs = held.variableCatalogs.filter { it in keeping }.toMutableList()
        agents.save(held)
        // The audit entries come from the list computed before the transaction, one per removed
        // grant, and are recorded inside the same transaction template as the save.
        removed.forEach { what ->
          audit.record(workspace, WorkspaceAuditCategory.AGENT, "Agent ${held.name} no longer granted $what: not in this workspace")
        }
      }
    }
    // Returned even when the agent was deleted meanwhile and nothing was saved.
    return removed
  }
}
