package io.telrarel.orknux.server.update

import io.telrarel.orknux.server.graphql.Refusal

/**
 * The jar is larger than the [mb] megabytes this installation takes.
 */
class ServerReleaseTooLargeException(
    val mb: Int,
) : RuntimeException("That jar is larger than the $mb MB this installation takes."),
    Refusal {
    /**
     * The limit travels as a number under "mb", matching the figure in the message.
     */
    override val arguments: Map<String, Int> get() = mapOf("mb" to mb)
}
