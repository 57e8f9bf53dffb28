/*
 * Thrown when a box cannot be reached; the message adds the reason after a colon only when one is
 * given.
 */
package io.telrarel.orknux.server.box

import io.telrarel.orknux.server.graphql.Refusal

class BoxUnreachableException(
    val name: String,
    val reason: String? = null,
) : RuntimeException("Box $name could not be reached" + (reason?.let { ": $it" } ?: "")), Refusal {
    override val arguments get() = mapOf("name" to name)
}
