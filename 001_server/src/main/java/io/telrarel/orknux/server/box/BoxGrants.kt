package io.telrarel.orknux.server.box

import io.telrarel.orknux.server.agent.AgentRepository
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Transactional

/**
 * The grants a [Box] answers to, and the one thing allowed to move them. Every agent that may use a
 * box carries the box's label: that is the grant.
 */
@Component
class BoxGrants(
    private val boxes: BoxRepository,
    private val agents: AgentRepository,
) {
    /**
     * Moves every agent's grant of [from] over to [to] and returns how many agents changed. Nothing
     * moves while some box still carries [from], nor for `local`, which belongs to the server.
     */
    @Transactional
    fun relabel(
        from: String,
        to: String,
    ): Int {
        // Relabelling a grant onto itself would change nothing, and `local` grants stay fixed
        // because that box belongs to the server.
        if (from == to || from == LOCAL_BOX_NAME) return 0
        // While a box still carries the old label, moving grants away would cut agents off from
        // it, so nothing moves.
        if (boxes.findAll().any { it.label == from }) return 0
        var moved = 0
        agents
            .findAll()
            .filter { from in it.boxLabels }
            .forEach { agent ->
                agent.boxLabels = agent.boxLabels.map { if (it == from) to else it }.toMutableList()
                // Each agent is saved on its own; the transaction rolls them back together if one
                // fails.
                agents.save(agent)
                moved += 1
            }
        return moved
    }
}
