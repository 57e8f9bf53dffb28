package io.telrarel.orknux.server.research

import io.telrarel.orknux.server.llm.LlmSessionKey

/**
 * How a research's LLM sessions are keyed: each stage gets its own key, made of the research and
 * the stage in it.
 */
object ResearchSessions {

    /** The session prefix — a stage lands in a `research-…` session. */
    const val PREFIX = "research"

    /**
     * The templating a research LLM step must carry so its session is keyed for the research: a
     * shared prefix, and a key naming the research and the stage in it.
     */
    fun mappings(stage: ResearchStage): List<Pair<String, String>> {
        // The label must match keyAfterPrefix, so FOLLOW_UP becomes `follow-up`; if the two
        // diverge, a step's templated key names a session that key() never finds.
        val label = stage.name.lowercase().replace('_', '-')
        // `{{trigger.research}}` is left for the step's templating to fill with the research id,
        // giving e.g. `7-plan` under the `research` prefix.
        return listOf(
            "sessionKeyPrefix" to PREFIX,
            "sessionKey" to "{{trigger.research}}-$label",
        )
    }

    /** The parameters a research LLM step's session is keyed by. */
    val PARAMETERS = setOf("sessionKey", "sessionKeyPrefix")

    /**
     * The session key the [stage] stage of research [researchId] is to use: the [PREFIX] and
     * `<researchId>-<stage>`.
     */
    fun key(researchId: Long, stage: ResearchStage): String =
        LlmSessionKey.of(PREFIX, keyAfterPrefix(researchId, stage))

    /** A stage's key under its prefix: the research and the stage in it, e.g. `7-plan`. */
    fun keyAfterPrefix(researchId: Long, stage: ResearchStage): String =
        "$researchId-${stage.name.lowercase().replace('_', '-')}"

    /** The stages that run in a research LLM session of their own. */
    val STAGES = listOf(ResearchStage.PLAN, ResearchStage.WRITE, ResearchStage.REVIEW)
}
