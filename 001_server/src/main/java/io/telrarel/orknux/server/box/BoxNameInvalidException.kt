package io.telrarel.orknux.server.box

import io.telrarel.orknux.server.graphql.Refusal

/** A name with nothing to it, or longer than 255 characters. */
class BoxNameInvalidException(
    val name: String,
) : RuntimeException(
    "\"$name\" is not a name a box can have. Give it a name of 1 to 255 characters.",
),
    Refusal {
    /**
     * Carries the rejected name as given, even when empty, under the key "name".
     */
    override val arguments: Map<String, String>
        get() = mapOf("name" to name)
}
