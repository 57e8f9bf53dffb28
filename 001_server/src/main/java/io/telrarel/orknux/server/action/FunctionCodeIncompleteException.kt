/*
 * Refusal raised when a function's TypeScript and compiled JavaScript are not both given;
 * `missing` names the absent part in the message.
 */
package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

class FunctionCodeIncompleteException(
    val missing: String,
) : RuntimeException(
    "The $missing is missing. A function's TypeScript and the JavaScript compiled from it " +
        "are saved together, so that what runs is always what was written.",
), Refusal {
    override val arguments: Map<String, String> get() = mapOf("missing" to missing)
}
