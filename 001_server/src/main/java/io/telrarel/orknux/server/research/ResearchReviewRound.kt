package io.telrarel.orknux.server.research

/** One quality-review round of the report. */
data class ResearchReviewRound(
    val round: Int,
    val verdict: String,
    val summary: String,
    val issues: List<ResearchReviewIssue>,
    val revised: Boolean = false,
    val charactersBefore: Int = 0,
    val charactersAfter: Int? = null,
)
