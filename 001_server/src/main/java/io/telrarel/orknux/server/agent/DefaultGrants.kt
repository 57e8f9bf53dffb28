package io.telrarel.orknux.server.agent

import io.telrarel.orknux.connector.connection.WorkspaceConnectionRepository
import io.telrarel.orknux.server.memory.MemoryCatalogRepository
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import org.springframework.beans.factory.ObjectProvider
import org.springframework.data.domain.Sort
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * Default grants: the connections, memory catalogs and plugin skill catalogs an agent gets
 * without asking, and the passes that hand a newly added catalog to existing agents. Agents whose
 * ids an exemption source names for their workspace are left out of those passes.
 */
@Service
class DefaultGrants(
  private val agents: AgentRepository,
  private val memoryCatalogs: MemoryCatalogRepository,
  private val pluginSkills: PluginSkills,
  private val auditRecorder: WorkspaceAuditRecorder,
  private val connections: WorkspaceConnectionRepository,
  // Sources of agent ids that default grants must skip
  private val exemptions: ObjectProvider<GrantExemptions>,
) {

  /**
   * Every registered exemption source is asked on each call, so a source added to the context
   * takes effect without changing this class; duplicate ids across sources collapse in the set.
   */
  private fun exempt(workspaceId: Long) = exemptions.orderedStream().toList()
    .flatMap { it.exempt(workspaceId) }.toSet()

  /** The ids of this workspace's connections that are granted to new agents, ordered by name. */
  fun connectionsFor(workspaceId: Long): MutableList<Long> =
    connections
      .findByWorkspaceId(workspaceId, Sort.by("name"))
      .filter { it.grantNewAgents }
      .mapNotNull { it.id }
      .toMutableList()

  /** The memory catalogs of this workspace, by name. */
  fun memoryCatalogsFor(workspaceId: Long): MutableList<String> =
    memoryCatalogs
      .findByWorkspaceIdOrderByNameAsc(workspaceId)
      .map { it.name }
      .toMutableList()

  /** Names of the catalogs whose plugin skills are granted by default, "orknux_skills" excepted. */
  fun pluginSkillCatalogs(): MutableList<String> =
    pluginSkills.catalogs().map { it.name }.filter { it != "orknux_skills" }.distinct().toMutableList()

  /**
   * Grant a memory catalog to every agent of the workspace that lacks it and is not exempted, and
   * record the grant in the workspace audit when any agent received it.
   */
  @Transactional
  fun memoryCatalogAdded(workspaceId: Long, catalog: String) {
    // Computed once per call, before loading agents, so each agent is checked against the same
    // exemption set.
    val exempt = exempt(workspaceId)
    val given = agents
      .findByWorkspaceId(workspaceId, Sort.by("id"))
      .filter { catalog !in it.memoryCatalogs && it.id !in exempt }
    // Only agents that lacked the catalog are changed, so a second call with the same catalog
    // changes nothing and records no audit entry.
    given.forEach { it.memoryCatalogs.add(catalog) }
    // An empty list is still passed to saveAll; the audit below is what the empty check guards.
    agents.saveAll(given)
    // One audit entry for the whole pass; "1 agent" versus "3 agents" comes from the size check in
    // the message.
    if (given.isNotEmpty()) {
      auditRecorder.record(
        workspaceId,
        WorkspaceAuditCategory.AGENT,
        "Memory catalog $catalog granted to ${given.size} agent${
          if (given.size == 1) "" else "s"
        } by default",
      )
    }
  }

  /**
   * Grant a catalog's skills to every agent across every workspace that lacks them and is not
   * exempted, recording one audit entry per workspace. An agent already granting the catalog is
   * untouched, so this is safe to call for the same catalog again.
   */
  @Transactional
  fun pluginSkillsAdded(catalog: String) {
    // Exemptions of every workspace that has agents
    val exempt = agents.findAll().map { it.workspaceId }.distinct().flatMap { exempt(it) }.toSet()
    // The agent list is loaded a second time here, separately from the workspace scan above it.
    val given = agents.findAll().filter { catalog !in it.skillCatalogs && it.id !in exempt }
    given.forEach { it.skillCatalogs.add(catalog) }
    agents.saveAll(given)
    // Workspaces where no agent received the catalog get no audit entry, because groupBy only
    // yields non-empty groups.
    given.groupBy { it.workspaceId }.forEach { (workspaceId, held) ->
      auditRecorder.record(
        workspaceId,
        WorkspaceAuditCategory.AGENT,
        "Skills of $catalog granted to ${held.size} agent${
          if (held.size == 1) "" else "s"
        } by default",
      )
    }
  }
}
