/*
 * Queries check visibility and mutations check administration through WorkspaceAccess, and
 * updateAgent and deleteAgent load the agent first to learn its workspace. Each mutation runs in
 * one transaction and validates through helpers such as nameOf, lent and reachable, which throw a
 * refusal before the save. An update applies only the fields it is given, then marks flags, saves,
 * records a revision and audits, in that order. A delete is refused while another agent of the
 * workspace lists this one; otherwise it bins, deletes, forgets revisions and audits. Every answer
 * is built by view.
 */
package io.telrarel.orknux.server.agent

import io.telrarel.orknux.connector.connection.WorkspaceConnectionRepository
import io.telrarel.orknux.connector.model.ModelService
import io.telrarel.orknux.server.chat.BuiltInTools
import io.telrarel.orknux.server.flag.SessionFlagToolMarks
import io.telrarel.orknux.server.recyclebin.RecycleBin
import io.telrarel.orknux.server.revision.ComponentRevisionKind
import io.telrarel.orknux.server.revision.ComponentRevisionRecorder
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.sharing.WorkspaceSharing
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import java.time.OffsetDateTime
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional

/**
 * Inclusive bounds on maxTools, checked only in updateAgent: 0 and 1024 are stored, and 1025
 * throws AgentToolLimitUnusableException.
 */
const val MIN_AGENT_TOOLS = 0
const val MAX_AGENT_TOOLS = 1024

/**
 * A workspace's agents over GraphQL: whoever sees the workspace lists them, whoever administers it
 * makes, changes and removes them, and every change goes to its audit trail. An agent thinks only
 * with a chat model its workspace owns or is lent, and asks only agents of its own workspace.
 */
@Controller
class AgentAPI(
    private val agents: AgentRepository,
    private val chatModels: WorkspaceChatModels,
    private val models: ModelService,
    private val sharing: WorkspaceSharing,
    private val access: WorkspaceAccess,
    private val audit: WorkspaceAuditRecorder,
    private val recycleBin: RecycleBin,
    private val revisions: ComponentRevisionRecorder,
    private val builtIns: BuiltInTools,
    private val flagMarks: SessionFlagToolMarks,
    private val connections: WorkspaceConnectionRepository,
) {

    /**
     * page defaults to 0 and size to DEFAULT_PAGE, sorted by name, so page=2 with no size gives
     * rows 100 to 149. PageRequest.of rejects a negative page or a size below 1.
     */
    @QueryMapping
    fun workspaceAgents(@Argument workspaceId: Long, @Argument page: Int?, @Argument size: Int?): AgentPage {
        access.requireVisible(workspaceId)
        val asked = PageRequest.of(page ?: 0, size ?: DEFAULT_PAGE, Sort.by("name"))
        // Temporary agents belong to one conversation and are not listed with the workspace's own.
        return AgentPage(agents.findByWorkspaceIdAndTemporaryFalse(workspaceId, asked), ::view)
    }

    /**
     * Loads before checking access because the workspace comes from the agent, so an unknown id
     * yields AgentNotFoundException for any caller.
     */
    @QueryMapping
    fun agent(@Argument id: Long): AgentView {
        val agent = held(id)
        access.requireVisible(agent.workspaceId)
        return view(agent)
    }

    @MutationMapping
    @Transactional
    fun createAgent(@Argument input: CreateAgentInput): AgentView {
        // Checked first, because the workspace id comes straight from the input. Fields the
        // constructor call below leaves out, such as the model and tools, keep Agent's own
        // defaults.
        access.requireAdministers(input.workspaceId)
        val name = nameOf(input.workspaceId, input.name, null)
        val agent = Agent(
            workspaceId = input.workspaceId,
            name = name,
            type = input.type,
            description = input.description,
            systemPrompt = input.systemPrompt,
            icon = input.icon,
            boxLabels = input.boxLabels.orEmpty().toMutableList(),
            orknuxAccess = input.orknuxAccess ?: false,
            mayAskForTools = input.mayAskForTools ?: false,
            delegatedTools = input.delegatedTools.orEmpty().toMutableList(),
            lastModifiedBy = currentUser(),
        )
        flagMarks.hold(agent)
        // The audit line uses the view's name, which is already trimmed. Under @Transactional, a
        // runtime exception from audit.record also rolls back the insert.
        return view(agents.save(agent)).also {
            audit.record(input.workspaceId, WorkspaceAuditCategory.AGENT, "Agent ${it.name} created")
        }
    }

    /** Changes what [input] gives; a list or setting left out stays as it is. */
    @MutationMapping
    @Transactional
    fun updateAgent(@Argument id: Long, @Argument input: UpdateAgentInput): AgentView {
        // Each input field left null keeps the stored value, while a given empty list clears the
        // stored one.
        val agent = held(id)
        access.requireAdministers(agent.workspaceId)
        // name is always required and is checked with the agent's own id as self, so keeping the
        // same name, or trimming ' Helper ' to 'Helper', passes.
        agent.name = nameOf(agent.workspaceId, input.name, agent.id)
        input.description?.let { agent.description = it }
        input.systemPrompt?.let { agent.systemPrompt = it }
        input.type?.let { agent.type = it }
        // A null from usable throws before the field changes, so a refused model id is never
        // assigned.
        input.modelId?.let {
            chatModels.usable(agent.workspaceId, it) ?: throw AgentModelUnusableException(it)
            agent.modelId = it
        }
        input.mcpServers?.let { agent.mcpServers = it.toMutableList() }
        input.orknuxAccess?.let { agent.orknuxAccess = it }
        input.mayAskForTools?.let { agent.mayAskForTools = it }
        input.boxLabels?.let { agent.boxLabels = it.toMutableList() }
        input.artifactAccess?.let { agent.artifactAccess = it }
        input.finishAccess?.let { agent.finishAccess = it }
        input.pictureLinkAccess?.let { agent.pictureLinkAccess = it }
        input.memoryCatalogs?.let { agent.memoryCatalogs = it.toMutableList() }
        // Secret and variable catalogs go through lent; memory and skill catalogs are stored
        // without that check.
        input.secretCatalogs?.let { agent.secretCatalogs = lent(agent.workspaceId, it).toMutableList() }
        input.variableCatalogs?.let { agent.variableCatalogs = lent(agent.workspaceId, it).toMutableList() }
        input.skillCatalogs?.let { agent.skillCatalogs = it.toMutableList() }
        input.hiddenSkills?.let { agent.hiddenSkills = it.toMutableList() }
        input.requiredSkills?.let { agent.requiredSkills = it.toMutableList() }
        input.tools?.let { agent.tools = it.toMutableList() }
        // Ids are checked in order, so the first missing or foreign connection is the one
        // reported. Duplicates are kept as given.
        input.connectionIds?.let { ids ->
            ids.forEach { id -> connections.findByIdOrNull(id)?.takeIf { it.workspaceId == agent.workspaceId } ?: throw AgentConnectionUnusableException(id) }
            agent.connections = ids.toMutableList()
        }
        input.agentIds?.let { agent.agents = reachable(agent, it).toMutableList() }
        input.maxTools?.let {
            if (it !in MIN_AGENT_TOOLS..MAX_AGENT_TOOLS) throw AgentToolLimitUnusableException(it)
            agent.maxTools = it
        }
        input.requiredTools?.let { agent.requiredTools = it.toMutableList() }
        input.delegatedTools?.let { agent.delegatedTools = it.toMutableList() }
        // One unusable model refuses the whole list, using the same usable check as modelId.
        input.creatableModelIds?.let { ids ->
            ids.forEach { chatModels.usable(agent.workspaceId, it) ?: throw AgentModelUnusableException(it) }
            agent.creatableModelIds = ids.toMutableList()
        }
        input.icon?.let { agent.icon = it }
        // The bounds are inclusive: 1 and 100 pass, while 0 or 101 throws with both bounds passed
        // to the error.
        input.memoryShare?.let {
            if (it !in MIN_MEMORY_SHARE..MAX_MEMORY_SHARE) throw AgentMemoryShareUnusableException(it, MIN_MEMORY_SHARE, MAX_MEMORY_SHARE)
            agent.memoryShare = it
        }
        input.maxRounds?.let { agent.maxRounds = it }
        input.maxSubagentsAtOnce?.let { agent.maxSubagentsAtOnce = it }
        input.reasoningEffort?.let { agent.reasoningEffort = it }
        input.chattiness?.let { agent.chattiness = it }
        agent.lastModifiedAt = OffsetDateTime.now()
        agent.lastModifiedBy = currentUser()
        flagMarks.hold(agent)
        // The order is save, hand the saved entity to revisions, build the view, then audit.
        // createAgent records no revision.
        return view(agents.save(agent).also { revisions.saved(it) }).also {
            audit.record(agent.workspaceId, WorkspaceAuditCategory.AGENT, "Agent ${it.name} changed")
        }
    }

    /** Refused while other agents of the workspace may still ask it. */
    @MutationMapping
    @Transactional
    fun deleteAgent(@Argument id: Long): Boolean {
        val agent = held(id)
        access.requireAdministers(agent.workspaceId)
        // Every other agent of the workspace whose agents list holds this id counts as an asker.
        // Sorting by name makes the refusal list them alphabetically, for example [Alpha, Beta].
        val askers = agents.findByWorkspaceId(agent.workspaceId, Sort.by("name"))
            .filter { it.id != agent.id && id in it.agents }
            .map { it.name }
        if (askers.isNotEmpty()) throw AgentInUseException(agent.name, askers)
        // The agent is binned while still intact and then deleted. Its revision history for this
        // id is dropped and the removal audited afterwards.
        recycleBin.bin(agent)
        agents.delete(agent)
        revisions.forget(ComponentRevisionKind.AGENT, id)
        audit.record(agent.workspaceId, WorkspaceAuditCategory.AGENT, "Agent ${agent.name} removed")
        return true
    }

    private fun held(id: Long): Agent = agents.findByIdOrNull(id) ?: throw AgentNotFoundException(id)

    /** [said] trimmed, when it can name an agent of the workspace besides [self]. */
    private fun nameOf(workspaceId: Long, said: String, self: Long?): String {
        // Length is checked after trimming, but the error carries what was sent, so '   ' fails as
        // empty and 256 characters fail as too long.
        val name = said.trim()
        if (name.isEmpty() || name.length > NAME_LENGTH) {
            throw AgentNameInvalidException(said, NAME_LENGTH)
        }
        // A same-named agent conflicts unless it is self. createAgent passes null, so there every
        // match conflicts.
        agents.findByWorkspaceIdAndName(workspaceId, name)?.takeIf { it.id != self }?.let { throw AgentNameTakenException(name) }
        return name
    }

    /** [grants], where each that names a lent catalog names one another workspace lends this one. */
    private fun lent(workspaceId: Long, grants: List<String>): List<String> {
        // Builds the grant strings of every catalog lent to this workspace, taken from the first
        // element of each pair.
        val lent = sharing.catalogsLentTo(workspaceId).map { sharing.grantOf(it.first) }.toSet()
        // Only grants with GRANT_PREFIX are checked, and the first unlent one is reported. Other
        // grants pass, and the list returns unchanged.
        grants.firstOrNull { it.startsWith(WorkspaceSharing.GRANT_PREFIX) && it !in lent }?.let { throw AgentCatalogNotLentException(it) }
        return grants
    }

    /** [ids], when each is another agent of [agent]'s workspace. */
    private fun reachable(agent: Agent, ids: List<Long>): List<Long> {
        // The self test runs before the lookup, so the agent's own id gives
        // AgentCannotAskItselfException. The list returns unchanged, duplicates included.
        ids.forEach { asked ->
            if (asked == agent.id) throw AgentCannotAskItselfException(agent.name)
            agents.findByIdOrNull(asked)?.takeIf { it.workspaceId == agent.workspaceId } ?: throw AgentUnreachableException(asked)
        }
        return ids
    }

    /**
     * modelName is null when the agent has no model or when models.model finds none.
     */
    private fun view(agent: Agent): AgentView =
        AgentView(agent, modelName = agent.modelId?.let { models.model(it)?.name }, orknuxNames = builtIns.orknuxNames(), withheld = flagMarks.withheld())

    /**
     * Falls back to "system" when the security context holds no authentication or the
     * authentication has no name.
     */
    private fun currentUser(): String = SecurityContextHolder.getContext().authentication?.name ?: "system"

    companion object {
        /**
         * The page size workspaceAgents uses when the caller gives none.
         */
        const val DEFAULT_PAGE = 50

        /** Longest name an agent may have. */
        const val NAME_LENGTH = 255

        /** The share of the context window an agent keeps for memory, in percent. */
        const val MIN_MEMORY_SHARE = 1
        const val MAX_MEMORY_SHARE = 100
    }
}
