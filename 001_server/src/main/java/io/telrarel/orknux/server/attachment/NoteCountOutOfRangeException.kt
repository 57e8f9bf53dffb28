/*
 * Rejects a count of notes outside MIN_NOTE_COUNT..MAX_NOTE_COUNT, and its message names the count
 * and both bounds.
 */
package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

class NoteCountOutOfRangeException(val count: Int) : RuntimeException(
    "$count is not a number of notes to self a conversation can keep. " +
        "Choose between $MIN_NOTE_COUNT and $MAX_NOTE_COUNT."
), Refusal {

    /**
     * The key "count" holds the rejected value.
     */
    override val arguments: Map<String, Int>
        get() = mapOf("count" to count)
}
