package io.telrarel.orknux.server.issue

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A status got a colour that is not a CSS colour of at most 32 characters, like `#8b5cf6`.
 */
class IssueStatusColorInvalidException(
    val color: String,
) : RuntimeException("A status colour is a CSS colour, 32 characters at most, like #8b5cf6"), Refusal {
    /**
     * Carries the rejected colour as given, so the refusal can echo back exactly what was sent.
     */
    override val arguments = mapOf("color" to color)
}
