package io.telrarel.orknux.server.chat

/**
 * The messages a person sent while the agent was still busy.
 */
interface Interjections {
    /**
     * The messages the agents did not read yet.
     */
    fun waiting(): List<String>
}
