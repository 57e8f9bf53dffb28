package io.telrarel.orknux.server.tuning

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A request named a setting that does not exist.
 */
class TunableUnknownException(
    val key: String,
) : RuntimeException(
    "There is no setting called \"$key\".",
),
    Refusal {

    /** The name asked for, back. */
    override val arguments: Map<String, String>
        get() = mapOf("key" to key)
}
