package io.telrarel.orknux.server.embedded

import io.telrarel.orknux.workflow.script.ScriptResult

/**
 * Built-in functions, grouped.
 */
interface EmbeddedCapability {
    val key: String
    val name: String
    fun tools(): List<EmbeddedTool>

    /**
     * Capabilities without functions need not override this.
     */
    fun functions(): List<EmbeddedFunction> = emptyList()

    /**
     * sessionId is null when a call runs outside any session.
     */
    fun run(name: String, arguments: String, workspaceId: Long, sessionId: Long?): String

    /** By default ignores [holds] and runs as the four-argument form does. */
    fun run(name: String, arguments: String, workspaceId: Long, sessionId: Long?, holds: (String) -> Boolean): String =
        run(name, arguments, workspaceId, sessionId)

    /** Calls a function with positional arguments; null when the capability offers none. */
    fun call(name: String, arguments: List<String>, workspaceId: Long, sessionId: Long?): ScriptResult? = null
}
