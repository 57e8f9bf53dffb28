package io.telrarel.orknux.server.agent

import io.telrarel.orknux.connector.model.ModelKind
import io.telrarel.orknux.connector.model.ModelService
import io.telrarel.orknux.server.chat.BuiltInTools
import io.telrarel.orknux.server.llm.LlmSessionEventRepository
import io.telrarel.orknux.server.llm.LlmSessionRepository
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import org.slf4j.LoggerFactory
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.time.Duration
import java.time.OffsetDateTime

/**
 * Agents made by another agent for one conversation, removed when dismissed or
 * once that conversation has been idle too long. An agent makes them only within
 * what it was granted.
 */
@Service
class TemporaryAgents(
    private val agents: AgentRepository,
    private val models: ModelService,
    private val sessions: LlmSessionRepository,
    private val events: LlmSessionEventRepository,
    private val builtIns: BuiltInTools,
    private val audit: WorkspaceAuditRecorder,
    private val tuning: Tuning,
) {

    /**
     * What [creator] may pass on to a temporary agent: its own tools, its required
     * and delegated ones, what [BuiltInTools] grants it, and, when it has Orknux
     * access, the Orknux tools it has not hidden.
     */
    fun holds(creator: Agent): Set<String> =
        creator.tools.toSet() +
            creator.requiredTools +
            creator.delegatedTools +
            BuiltInTools.grantedTo(creator) +
            if (creator.orknuxAccess) builtIns.orknuxNames().filterNot { it in creator.hiddenTools } else emptyList()

    /**
     * The models [creator] may make agents with, as id and name; ids with no known
     * model are skipped.
     */
    fun creatableModels(creator: Agent): List<Pair<Long, String>> =
        creator.creatableModelIds.mapNotNull { id -> models.model(id)?.let { id to it.name } }

    /**
     * The temporary agents created by an agent in [session].
     */
    fun of(session: Long): List<Agent> =
        agents.findTemporaryBySession(session).filter { it.createdByAgentId != null }

    /**
     * Create a temporary agent on [creator]'s authority, for [session]. Every
     * refusal is thrown as [TemporaryAgentRefusedException] with a message the
     * asking agent can act on.
     */
    @Transactional
    fun create(
        creator: Agent,
        session: Long,
        name: String,
        instructions: String,
        modelId: Long?,
        tools: List<TemporaryTool>?,
        description: String? = null,
    ): Agent {
        // A temporary agent may not create others, so agents never nest more than one level under
        // a lasting one.
        if (creator.temporary) refuse("A temporary agent cannot create agents.")
        val allowed = creatableModels(creator)
        // An empty list covers both no granted model ids and granted ids that no longer resolve to
        // a model.
        if (allowed.isEmpty()) refuse("You have not been allowed to create agents.")
        val said = name.trim()
        if (said.isEmpty()) refuse("Give the agent a name.")
        if (said.length > NAME_LENGTH) refuse("A name is at most $NAME_LENGTH characters.")
        if (instructions.isBlank()) refuse("Say what the agent is for in instructions: it knows nothing else.")
        // The instructions are all the agent will know, so a mere few words are refused.
        val minimum = MIN_INSTRUCTIONS
        // Trimmed length is checked so padding cannot reach the 40-character minimum.
        if (instructions.trim().length < minimum) {
            refuse(
                "Its instructions are all it will know, and \"${instructions.trim()}\" says nothing of " +
                    "what it is for. Write them in full - what it does, how, and what it answers with; " +
                    "nothing was created.",
            )
        }
        val modelsSaid = allowed.joinToString(", ") { "${it.second} (${it.first})" }
        if (modelId == null || allowed.none { it.first == modelId }) {
            // With a null modelId the message asks for a model; with an unknown or disallowed one
            // it names it. Both end with the allowed list, e.g. "Chat A (3), Chat B (7)".
            refuse("${modelId?.let { "Model $it is not one you may create agents with." } ?: "Say which model it thinks with."} You may use: $modelsSaid.")
        }
        // The allowed check above already passed, so this only fails if the model vanished between
        // the two lookups.
        val model = models.model(modelId)
            ?: refuse("Model $modelId is not one you may create agents with. You may use: $modelsSaid.")
        // Only a chat model can think for an agent.
        if (model.kind != ModelKind.CHAT) {
            refuse("${model.name} does not answer questions, so an agent cannot think with it.")
        }

        // Read on each call, so a change to the tuned cap applies to the next create without a
        // restart.
        val cap = tuning.get(Tunable.TEMPORARY_AGENTS_PER_CONVERSATION).toInt()
        val made = of(session)
        // The cap counts only agents some agent created in this session; reviewers have no creator
        // and are not counted.
        if (made.size >= cap) {
            refuse(
                "This conversation already has ${made.size} agents you created, which is all it may have" +
                    " ($cap). Dismiss one with agent_dismiss first, or ask one of them: " +
                    "${made.joinToString(", ") { it.name }}.",
            )
        }

        // A taken name gets a random four-digit suffix; after fifty tries the request is refused.
        val free = if (!taken(creator, session, said)) said else {
            // A suffixed candidate is at most 250 + 5 characters, so it stays within NAME_LENGTH
            // (255) however long the asked name is. Candidates are random, so two tries may repeat
            // a number; fifty tries is only an upper bound on lookups.
            generateSequence { "${said.take(250)}-${(1000..9999).random()}" }.take(50)
                .firstOrNull { !taken(creator, session, it) }
                ?: refuse("No free name like \"$said\" was found. Call agent_create again with another name; nothing was created.")
        }

        // Computed before the tools check so the same set serves the refusal below; it includes
        // Orknux tools only when the creator has Orknux access.
        val held = holds(creator)
        // The tools must be stated, even as an empty list.
        if (tools == null) {
            refuse(
                "Say which tools it gets: tools, a list of {name, visibility} - any tool of yours" +
                    (if (creator.delegatedTools.isEmpty()) "" else ", and the ones you hold only to hand on: " +
                        creator.delegatedTools.sorted().joinToString(", ")) +
                    " - or tools: [] for none, so it answers from what it knows alone. Nothing was created.",
            )
        }
        // Names are de-duplicated by their trimmed form before blanks are dropped, so " x" and "x"
        // count once, with the first entry's visibility kept.
        val given = tools.distinctBy { it.name.trim() }
            .map { it.copy(name = it.name.trim()) }.filter { it.name.isNotEmpty() }
        // Only tools the creator holds, delegated ones included, may be given.
        val missing = given.map { it.name }.filterNot { it in held }
        if (missing.isNotEmpty()) {
            refuse(
                "You do not hold ${missing.joinToString(", ")}, so you cannot give " +
                    "${if (missing.size == 1) "it" else "them"}. You may give only tools you hold yourself, " +
                    "including the ones you hold to hand on.",
            )
        }

        // Orknux tools are not stored by name: any one used switches on orknuxAccess, and the
        // unused ones are hidden, so the agent sees exactly the ones it was given.
        val orknuxNames = builtIns.orknuxNames().toSet()
        // Delegated tools are held only to hand on, so they count neither toward the agent's own
        // tools nor toward its Orknux access; only ALWAYS and other visibilities are used by the
        // agent itself.
        val using = given.filter { it.visibility != TemporaryToolVisibility.DELEGATE }.map { it.name }
        val orknux = using.any { it in orknuxNames }

        return agents.save(
            Agent(
                workspaceId = creator.workspaceId,
                name = free,
                type = AgentType.LLM,
                description = description?.trim()?.takeIf { it.isNotEmpty() }?.take(DESCRIPTION_LENGTH),
                systemPrompt = instructions.trim(),
                modelId = model.id,
                orknuxAccess = orknux,
                // Switchable built-ins that reach nothing and Orknux tools are not kept as tools.
                tools = using.filterNot { (BuiltInTools.switchable(it) && !BuiltInTools.reaches(it)) || it in orknuxNames }.toMutableList(),
                requiredTools = given.filter { it.visibility == TemporaryToolVisibility.ALWAYS }.map { it.name }.toMutableList(),
                hiddenTools = (BuiltInTools.hiddenBy(using) + orknuxNames.filterNot { it in using }).toMutableList(),
                delegatedTools = given.filter { it.visibility == TemporaryToolVisibility.DELEGATE }.map { it.name }.toMutableList(),
                temporary = true,
                createdBySessionId = session,
                createdByAgentId = creator.id,
                addedBy = creator.name,
            ),
        ).also {
            audit.recordAutomated(creator.workspaceId, WorkspaceAuditCategory.AGENT, "Temporary agent ${it.name} created by ${creator.name}", creator.name)
        }
    }

    /**
     * Dismiss the temporary agent called [name] (case-insensitive) made in
     * [session]. Refused, naming the ones there are, when there is no such agent.
     */
    @Transactional
    fun dismiss(creator: Agent, session: Long, name: String): Agent {
        val made = of(session)
        // Only agents with a creator are found, so a reviewer cannot be dismissed by name here;
        // remove takes it by id instead.
        val agent = made.firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }
            ?: refuse(
                "You have not created an agent called \"${name.trim()}\" in this conversation." +
                    (if (made.isEmpty()) " You have created none." else " You created: ${made.joinToString(", ") { it.name }}."),
            )
        // The agent is deleted before the audit entry is written; both are in one transaction, so
        // a failed record rolls back the delete.
        agents.delete(agent)
        audit.recordAutomated(agent.workspaceId, WorkspaceAuditCategory.AGENT, "Temporary agent ${agent.name} dismissed by ${creator.name}", creator.name)
        return agent
    }

    /**
     * Build the temporary agent that judges whether a goal's condition is met,
     * with the Orknux tools hidden from it.
     */
    @Transactional
    fun createReviewer(creator: Agent, session: Long, name: String, modelId: Long, instructions: String): Agent =
        agents.save(
            Agent(
                workspaceId = creator.workspaceId,
                name = name.take(NAME_LENGTH),
                type = AgentType.LLM,
                description = "Judges whether a goal's condition is met.",
                systemPrompt = instructions,
                modelId = modelId,
                hiddenTools = (BuiltInTools.hiddenBy(emptyList()) + builtIns.orknuxNames()).toMutableList(),
                temporary = true,
                createdBySessionId = session,
                createdByAgentId = null,
                addedBy = creator.name,
            ),
        ).also {
            // Reviewers skip every check in create, including the cap, the name clash and the
            // model kind, so callers must pass a valid chat model and name.
            audit.recordAutomated(creator.workspaceId, WorkspaceAuditCategory.AGENT, "Temporary agent ${it.name} created by ${creator.name}", creator.name)
        }

    /**
     * Remove the agent [id] if it exists and is temporary, recording [by] as the
     * one who dismissed it.
     */
    @Transactional
    fun remove(id: Long, by: String) {
        // A missing id or a lasting agent is ignored without error, so calling this twice or with
        // any id is harmless.
        val agent = agents.findByIdOrNull(id) ?: return
        if (!agent.temporary) return
        agents.delete(agent)
        audit.recordAutomated(agent.workspaceId, WorkspaceAuditCategory.AGENT, "Temporary agent ${agent.name} dismissed by $by", by)
    }

    /**
     * Remove temporary agents whose conversation is gone or has been idle longer
     * than the tuned number of hours. Idleness counts from the conversation's last
     * event, or from its creation when it has none.
     */
    @Transactional
    fun sweep(now: OffsetDateTime = OffsetDateTime.now()): Int {
        // Tuned hours are read once per sweep, so every agent in one pass is judged against the
        // same limit.
        val idle = Duration.ofHours(tuning.get(Tunable.TEMPORARY_AGENTS_IDLE_HOURS).toLong())
        var removed = 0
        for (agent in agents.findTemporary()) {
            // A session id that no longer resolves gives null here, the same as an agent with no
            // session, and both are removed below.
            val last = agent.createdBySessionId?.let { sessions.findByIdOrNull(it) }
                ?.let { events.findFirstBySessionIdOrderByIdDesc(requireNotNull(it.id))?.at ?: it.createdAt }
            // The conversation is gone or silent: the agent is asked nothing more.
            if (last == null || last.plus(idle).isBefore(now)) {
                agents.delete(agent)
                removed++
                audit.recordAutomated(
                    agent.workspaceId, WorkspaceAuditCategory.AGENT,
                    "Temporary agent ${agent.name} removed: its conversation was idle for ${idle.toHours()} hours", "Orknux",
                )
            }
        }
        // Nothing is logged when the sweep removes nothing, so frequent sweeps stay quiet.
        if (removed > 0) log.info("Removed {} temporary agent(s) whose conversation went quiet", removed)
        return removed
    }

    /** Refuse with a message the asking agent can act on. */
    private fun refuse(message: String): Nothing = throw TemporaryAgentRefusedException(message)

    /**
     * Whether [name] is held by an agent in [creator]'s workspace or by a
     * temporary agent of [session] already.
     */
    private fun taken(creator: Agent, session: Long, name: String): Boolean =
        agents.findByWorkspaceIdAndName(creator.workspaceId, name) != null ||
            agents.findTemporaryNamed(session, name) != null

    companion object {
        private val log = LoggerFactory.getLogger(TemporaryAgents::class.java)

        /** Longest name an agent may have. */
        const val NAME_LENGTH = 255

        /** Longest description kept; longer ones are cut. */
        const val DESCRIPTION_LENGTH = 500

        /** Fewest characters of trimmed instructions a temporary agent is made with. */
        const val MIN_INSTRUCTIONS = 40
    }
}
