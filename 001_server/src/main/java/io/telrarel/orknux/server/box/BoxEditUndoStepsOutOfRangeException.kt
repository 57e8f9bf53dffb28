package io.telrarel.orknux.server.box

import io.telrarel.orknux.server.graphql.Refusal

/**
 * How many edits a session may keep for undoing runs from "keep none, so undoing is off" to one
 * hundred.
 */
class BoxEditUndoStepsOutOfRangeException(val steps: Int) :
    RuntimeException("$steps is not a number of box edits to keep for undoing. Choose between 0 and 100."), Refusal {
    /**
     * Exposed so a refusal can fill the steps into its message.
     */
    override val arguments: Map<String, Int>
        get() = mapOf("steps" to steps)
}
