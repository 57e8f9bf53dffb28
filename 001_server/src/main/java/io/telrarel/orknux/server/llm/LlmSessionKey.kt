package io.telrarel.orknux.server.llm

/** How a session's key is made from the prefix of what runs it and that thing's own key, e.g. `mcp:ada`. */
object LlmSessionKey {
    /**
     * The two parts are joined with a single colon and no escaping, so the key part may itself
     * contain colons.
     */
    fun of(prefix: String, key: String): String = "$prefix:$key"
}
