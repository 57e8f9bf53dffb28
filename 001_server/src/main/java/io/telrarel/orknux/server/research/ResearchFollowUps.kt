package io.telrarel.orknux.server.research

import io.telrarel.orknux.connector.model.Brief
import io.telrarel.orknux.connector.model.ChatCompletion
import io.telrarel.orknux.connector.model.ChatTurn
import io.telrarel.orknux.connector.model.ModelChatClient
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.server.workspace.WorkspaceRepository
import org.slf4j.LoggerFactory
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Component
import tools.jackson.databind.ObjectMapper

/**
 * Suggests follow-up questions for a finished research and reads back the
 * ones noted on it.
 */
@Component
class ResearchFollowUps(
    private val researches: ResearchRepository,
    private val workspaces: WorkspaceRepository,
    private val models: ModelChatClient,
    private val pipeline: ResearchPipeline,
    private val tuning: Tuning,
    private val mapper: ObjectMapper,
) {

    private val log = LoggerFactory.getLogger(javaClass)

    /**
     * The workspace's own count of follow-up questions when the tuning accepts
     * it, otherwise the tuned default.
     */
    fun countFor(workspaceId: Long): Int =
        workspaces.findByIdOrNull(workspaceId)?.researchFollowUps
            ?.takeIf { Tunable.RESEARCH_FOLLOW_UPS.accepts(it) }
            ?: tuning.get(Tunable.RESEARCH_FOLLOW_UPS)

    /**
     * Names the questions a reader of the report would want answered next, and
     * notes them on the research. A failure leaves the report as it is.
     */
    fun suggest(researchId: Long?, report: String) {
        // Without an id or a stored research there is nothing to note the questions on, so nothing
        // is asked of the model.
        val research = researchId?.let { researches.findByIdOrNull(it) } ?: return
        // A count set on the research wins over the workspace's; a zero or negative count means
        // none are wanted.
        val count = research.followUpCount ?: countFor(research.workspaceId)
        if (count <= 0) return
        val modelId = research.modelId ?: return
        // The plan's sub-questions tell the model what the report already covered.
        val plan = pipeline.subQuestionsOf(research.progress)
        // Building the prompt and the model call both sit inside runCatching, so a thrown failure
        // ends here with a warning and the report untouched.
        val asked = runCatching {
            val covered = buildString {
                appendLine("Question: ${research.question}")
                appendLine()
                appendLine("Already covered:")
                (plan.ifEmpty { listOf(research.question) }).forEach { appendLine("- $it") }
                appendLine()
                appendLine("Write exactly $count follow-up questions.")
                appendLine()
                appendLine("Report:")
                appendLine()
                append(report)
            }

            models.complete(
                modelId,
                listOf(
                    ChatTurn(
                        "system",
                        "You suggest what to research next. From a question, " +
                            "the parts already covered and the report written on " +
                            "it, write the follow-up questions a reader of the " +
                            "report would most want answered next: each specific, " +
                            "each a research of its own, none repeating a part " +
                            "already covered. Answer with a JSON array of strings " +
                            "and nothing else.",
                    ),
                    ChatTurn("user", covered),
                ),
                brief = Brief(
                    maxTokens = tuning.get(Tunable.RESEARCH_FOLLOW_UPS_TOKENS),
                    jsonOutput = true,
                ),
            )
        }.getOrElse { failure ->
            log.warn("Research {} could not be given follow-up questions", research.id, failure)
            return
        }
        // Only an answered completion carries text; a failed one is logged with its reason and
        // nothing is noted.
        val said = (asked as? ChatCompletion.Answered)?.content ?: run {
            log.warn(
                "Research {} was given no follow-up questions: {}",
                research.id,
                (asked as? ChatCompletion.Failed)?.reason,
            )
            return
        }

        // Questions the plan or the research itself already covers are dropped.
        val done = plan.map { it.trim().lowercase() }.toSet() + research.question.trim().lowercase()
        // Leading list markers are stripped before filtering; take(count) comes after distinct, so
        // duplicates never use up a slot and fewer than count may remain.
        val questions = pipeline.listFrom(said)
            .map { it.trim().trimStart('-', '*', ' ').trim() }
            .filter { it.isNotEmpty() && it.length <= MOST_QUESTION && it.lowercase() !in done }
            .distinct()
            .take(count)

        // Failing to save is logged rather than thrown, keeping suggestion from breaking the
        // research that called it.
        try {
            researches.noteFollowUps(requireNotNull(research.id), mapper.writeValueAsString(questions))
        } catch (failure: Throwable) {
            log.warn("Could not note the follow-up questions of research {}", research.id, failure)
        }
    }

    /** The follow-up questions held as a JSON array, or none when absent or unreadable. */
    fun of(held: String?): List<String> {
        if (held == null) return emptyList()
        // Unparsable text reads as no questions instead of an error.
        val names = runCatching { mapper.readTree(held) }.getOrNull() ?: return emptyList()
        if (!names.isArray) return emptyList()
        // Non-string elements, such as numbers or objects, are skipped rather than converted.
        return names.mapNotNull { if (it.isTextual) it.stringValue() else null }
    }

    private companion object {

        /** Longest follow-up question kept, in characters. */
        const val MOST_QUESTION = 500
    }
}
