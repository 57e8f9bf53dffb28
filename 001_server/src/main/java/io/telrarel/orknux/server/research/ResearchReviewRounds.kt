package io.telrarel.orknux.server.research

import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.server.workspace.WorkspaceRepository
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Component

/** How many quality-review rounds a workspace's research runs take. */
@Component
class ResearchReviewRounds(
    private val workspaces: WorkspaceRepository,
    private val tuning: Tuning,
) {

    /** The workspace's value when the tuning accepts it, else the tuning default. */
    fun of(workspaceId: Long): Int =
        workspaces.findByIdOrNull(workspaceId)?.researchReviewRounds
            ?.takeIf { Tunable.RESEARCH_REVIEW_ROUNDS.accepts(it) }
            ?: tuning.get(Tunable.RESEARCH_REVIEW_ROUNDS)
}
