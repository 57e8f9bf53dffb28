package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A back-off after a model's rate limit that is out of range. The refused value is passed as "seconds"; the message names the range.
 */
class RateLimitBackoffOutOfRangeException(val seconds: Int) :
    RuntimeException("$seconds is not a number of seconds to back off after a rate limit. Choose between $MIN_RATE_LIMIT_BACKOFF_SECONDS and $MAX_RATE_LIMIT_BACKOFF_SECONDS."),
    Refusal {
    /**
     * Only the refused value goes out as an argument, under "seconds"; the range bounds appear in
     * the message text alone.
     */
    override val arguments: Map<String, Int> get() = mapOf("seconds" to seconds)
}
