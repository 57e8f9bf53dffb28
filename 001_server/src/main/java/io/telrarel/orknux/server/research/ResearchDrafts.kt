package io.telrarel.orknux.server.research

import io.telrarel.orknux.server.agent.AgentStepDrafts
import io.telrarel.orknux.workflow.execution.ExecutionStep
import io.telrarel.orknux.workflow.execution.WorkflowExecutionRepository
import java.util.concurrent.ConcurrentHashMap
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Component
import tools.jackson.databind.ObjectMapper

/**
 * Holds what a live research's write step has written so far, kept in memory.
 */
@Component
class ResearchDrafts(
    private val executions: WorkflowExecutionRepository,
    private val researches: ResearchRepository,
    private val mapper: ObjectMapper
) : AgentStepDrafts {

    /** The writing in progress, by research id. */
    private val held = ConcurrentHashMap<Long, StringBuffer>()

    /** Where to put a write step's tokens, if this step is a research write. */
    override fun follow(step: ExecutionStep): ((String) -> Unit)? {
        if (step.nodeKey != "write") return null
        val execution = executions.findByIdOrNull(step.executionId) ?: return null
        val researchId = ResearchRuns.idIn(execution.input, mapper) ?: return null
        val research = researches.findByIdOrNull(researchId) ?: return null
        // Both ids must match, so a research only takes the tokens of its own run in its own
        // workspace; an execution whose input names another research gets no buffer.
        if (research.workspaceId != execution.workspaceId || research.executionId != execution.id) return null
        val buffer = StringBuffer()
        // A new buffer replaces any held for the research, so a rerun of the write step starts
        // from empty rather than appending to earlier text.
        held[requireNotNull(research.id)] = buffer
        return { buffer.append(it) }
    }

    /** Where a revision's writing goes, held for [of] until it is forgotten. */
    fun revising(researchId: Long?): (String) -> Unit = if (researchId == null) {
        { }
    } else {
        val buffer = StringBuffer()
        // A revision likewise replaces the writing held for the research, and it stays until
        // [forget] is called.
        held[researchId] = buffer
        { buffer.append(it) }
    }

    /** The writing in progress, or null when nothing is being written. */
    fun of(researchId: Long): String? = held[researchId]?.toString()?.takeIf { it.isNotBlank() }

    /** Drops the writing held for the research. */
    fun forget(researchId: Long) {
        held.remove(researchId)
    }
}
