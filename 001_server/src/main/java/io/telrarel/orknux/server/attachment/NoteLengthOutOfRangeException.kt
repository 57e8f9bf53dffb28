/*
 * Rejects a note length outside MIN_NOTE_CHARACTERS..MAX_NOTE_CHARACTERS, and its message quotes
 * the given characters and both bounds.
 */
package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

class NoteLengthOutOfRangeException(val characters: Int) : RuntimeException(
    "$characters is not a length a note to self can be held to. " +
        "Choose between $MIN_NOTE_CHARACTERS and $MAX_NOTE_CHARACTERS."
), Refusal {

    /**
     * The key "characters" holds the rejected length.
     */
    override val arguments: Map<String, Int>
        get() = mapOf("characters" to characters)
}
