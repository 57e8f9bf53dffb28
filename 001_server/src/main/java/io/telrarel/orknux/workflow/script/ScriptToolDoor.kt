package io.telrarel.orknux.workflow.script

/** How a running script calls one of its caller's tools: by name with JSON arguments; the answer is the tool's text. */
fun interface ScriptToolDoor {
    /**
     * Arguments arrive as one JSON text, not as separate values.
     */
    fun call(name: String, argumentsJson: String): String
}
