package io.telrarel.orknux.server.research

import java.time.Duration
import java.time.OffsetDateTime
import org.springframework.data.domain.PageRequest
import org.springframework.stereotype.Component

/**
 * How long a running research has still to go, judged by how long the workspace's last completed
 * runs of the same mode took: their median, less the time this one has run. No estimate without
 * such runs; one that has overrun answers 0 rather than a negative.
 */
@Component
class ResearchEstimates(private val researches: ResearchRepository) {

    fun secondsLeft(research: Research): Int? {
        val mode = research.modeId ?: return null
        // Judges the five most recently finished completed runs that have an execution. A run
        // without a finish time is skipped.
        val took = researches.findByWorkspaceIdAndModeIdAndStatusAndExecutionIdIsNotNullOrderByFinishedAtDesc(
            research.workspaceId, mode, ResearchStatus.COMPLETED, PageRequest.of(0, RUNS_JUDGED),
        ).mapNotNull { done -> done.finishedAt?.let { Duration.between(done.startedAt, it).seconds } }.sorted()
        if (took.isEmpty()) return null
        // With an even count this takes the upper middle: of 10, 20, 30 and 40 seconds, it takes
        // 30.
        val median = took[took.size / 2]
        val gone = Duration.between(research.startedAt, OffsetDateTime.now()).seconds
        // With a median of 300 s, a run of 120 s has 180 s left, and a run of 400 s has 0.
        return (median - gone).coerceAtLeast(0).toInt()
    }

    private companion object {
        const val RUNS_JUDGED = 5
    }
}
