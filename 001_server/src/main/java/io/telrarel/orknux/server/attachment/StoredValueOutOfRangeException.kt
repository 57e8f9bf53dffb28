package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A length to keep each stored value at that is out of range.
 */
class StoredValueOutOfRangeException(val characters: Int) : RuntimeException(
    "$characters is not a length to keep a stored value at. " +
            "Choose between 100 and 100000."
), Refusal {
    /**
     * Passes the refused length as "characters"; the accepted range is 100 to 100000 characters.
     */
    override val arguments: Map<String, Int> get() = mapOf("characters" to characters)
}
