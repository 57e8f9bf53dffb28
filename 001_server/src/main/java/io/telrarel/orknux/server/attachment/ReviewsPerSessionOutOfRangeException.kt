package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A number of reviews one session may be given that is out of range. The refused value is passed as "count"; the message names the range.
 */
class ReviewsPerSessionOutOfRangeException(val count: Int) :
    RuntimeException("$count is not a number of reviews a session can be given. Choose between $MIN_REVIEWS_PER_SESSION and $MAX_REVIEWS_PER_SESSION."),
    Refusal {
    /**
     * Only the refused value goes out as an argument, under "count"; the minimum and maximum stay
     * in the message text.
     */
    override val arguments: Map<String, Int> get() = mapOf("count" to count)
}
