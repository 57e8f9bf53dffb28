package io.telrarel.orknux.workflow.script

/** What a script or function call gave back: the value it returned, or why it failed, with what it logged. */
sealed class ScriptResult {
    /**
     * Both outcomes carry the time spent and the logs, so a failure still shows what the script
     * printed before it stopped.
     */
    abstract val durationMillis: Long
    abstract val logs: List<String>

    /** The script returned; [json] is its value as JSON. */
    data class Returned(
        val json: String?,
        override val durationMillis: Long,
        override val logs: List<String> = emptyList(),
    ) : ScriptResult()

    /** The script failed: it threw, would not parse, or ran past its time ([timedOut]). */
    data class Failed(
        val reason: String,
        override val durationMillis: Long,
        val timedOut: Boolean = false,
        override val logs: List<String> = emptyList(),
    ) : ScriptResult()
}
