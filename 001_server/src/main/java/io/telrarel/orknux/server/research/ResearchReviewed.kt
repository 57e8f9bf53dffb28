package io.telrarel.orknux.server.research

/** The reviewed report and the rounds of review it took to get there. */
data class ResearchReviewed(val report: String, val rounds: List<ResearchReviewRound>)
