package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

/** A number of times to put an unusable reply back to the model that is out of range. */
class UnusableReplyRetriesOutOfRangeException(val retries: Int) : RuntimeException(
    "$retries is not a number of times to put an unusable reply back to the model. " +
            "Choose between 0 and 10."
), Refusal {
    /**
     * Passes the refused count as "retries"; zero is accepted, so an unusable reply can be left
     * unretried.
     */
    override val arguments: Map<String, Int> get() = mapOf("retries" to retries)
}
