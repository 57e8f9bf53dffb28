/*
 * Rejects an object depth outside MIN_OBJECT_DEPTH..MAX_OBJECT_DEPTH, and its message quotes the
 * depth and both bounds.
 */
package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

class ObjectDepthOutOfRangeException(val depth: Int) : RuntimeException(
    "An object may not be $depth levels deep. " +
        "Choose between $MIN_OBJECT_DEPTH and $MAX_OBJECT_DEPTH."
), Refusal {

    /**
     * The key "depth" holds the rejected value.
     */
    override val arguments: Map<String, Int>
        get() = mapOf("depth" to depth)
}
