package io.telrarel.orknux.server.flag

import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.agent.AgentRepository
import io.telrarel.orknux.server.attachment.InstallationSettings
import io.telrarel.orknux.server.revision.ComponentRevisionRecorder
import java.time.OffsetDateTime
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * The deployment-wide switch over the flag tools.
 *
 * It acts *through* the agents rather than beside them. When the switch goes off, every
 * name in [SessionFlagTools.NAMES] is taken off each agent's [Agent.hiddenTools] and added
 * to its [Agent.requiredTools]. The switch only ever *adds* a requirement; switching it
 * back on leaves the agents as they are.
 */
@Service
class SessionFlagToolMarks(
    private val settings: InstallationSettings,
    private val agents: AgentRepository,
    private val revisions: ComponentRevisionRecorder
) {

    /**
     * @return Whether the flag tools are adjustable at this deployment.
     */
    fun adjustable(): Boolean = settings.sessionFlagToolsAdjustable()

    /**
     * @return No names when the flag tools are adjustable, otherwise all of [SessionFlagTools.NAMES].
     */
    fun withheld(): Set<String> = if (adjustable()) emptySet() else SessionFlagTools.NAMES

    /**
     * Marks an agent with the flag tools as required, unless they are adjustable.
     *
     * @param agent The agent to mark.
     */
    fun hold(agent: Agent) {
        // When the tools are adjustable this does nothing and the agent keeps its own choices.
        if (!adjustable()) holdAlways(agent)
    }

    /**
     * Sets the switch and, when it goes off, marks every agent to match.
     *
     * @param adjustable The new value of the switch.
     * @param by Who is responsible.
     */
    @Transactional
    fun set(adjustable: Boolean, by: String) {
        settings.setSessionFlagToolsAdjustable(adjustable, by)
        // Turning the switch on returns here without touching agents; requirements added earlier
        // stay in place.
        if (adjustable) return
        agents.findAll()
            .filter { differs(it) }
            .forEach { agent ->
                revisions.saved(agent)
                holdAlways(agent)
                agent.lastModifiedAt = OffsetDateTime.now()
                agent.lastModifiedBy = by
                agents.save(agent)
            }
    }

    /** @return Whether [agent] does not yet carry every requirement [hold] would give it. */
    private fun differs(agent: Agent): Boolean =
        SessionFlagTools.NAMES.any {
            // An agent differs unless every name is both absent from hiddenTools and present in
            // requiredTools, so agents already fully marked are skipped and get no revision or
            // modified stamp.
            !(it !in agent.hiddenTools && it in agent.requiredTools)
        }

    /**
     * Takes the flag tool names off [Agent.hiddenTools] and adds the missing ones to
     * [Agent.requiredTools].
     */
    private fun holdAlways(agent: Agent) {
        // Hidden entries are removed first so a name is never both hidden and required after
        // marking.
        agent.hiddenTools.removeAll(SessionFlagTools.NAMES)
        // Only missing names are added, so calling this twice leaves requiredTools unchanged the
        // second time.
        SessionFlagTools.NAMES
            .filter { it !in agent.requiredTools }
            .forEach { agent.requiredTools.add(it) }
    }
}
