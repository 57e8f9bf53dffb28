// PLACEHOLDER until the issue on functions and the script runner merges (not yet filed)
package io.telrarel.orknux.workflow.script

/** What a script or function call gave back: the value it returned, or why it failed. */
sealed class ScriptResult {
    /** The script returned; [json] is its value as JSON. */
    data class Returned(val json: String?, val durationMillis: Long) : ScriptResult()

    /** The script failed, and why. */
    data class Failed(val reason: String, val durationMillis: Long) : ScriptResult()
}
