/*
 * Signals that a research run holds no step for the stage a restart asks for.
 */
package io.telrarel.orknux.server.research

import io.telrarel.orknux.server.graphql.Refusal

class ResearchStageNotInRunException(
    val stage: ResearchStage,
) : RuntimeException("This research's run has no $stage step to restart from"), Refusal {

    override val arguments = mapOf("stage" to stage.name)
}
