/*
 * Refusal for a function description over its limit, carrying the actual length and the limit so
 * both are quoted.
 */
package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

class FunctionDescriptionTooLongException(
    val length: Int,
    val limit: Int,
) : RuntimeException("The description is $length characters and at most $limit fit"), Refusal {
    override val arguments: Map<String, Int> get() = mapOf("length" to length, "limit" to limit)
}
