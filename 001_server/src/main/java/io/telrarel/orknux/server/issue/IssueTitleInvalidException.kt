package io.telrarel.orknux.server.issue

import io.telrarel.orknux.server.graphql.Refusal

/** A blank or too long title. */
class IssueTitleInvalidException(val most: Int) : RuntimeException("An issue needs a title of 1 to $most characters"), Refusal {
    override val arguments = mapOf("most" to most)
}
