/*
 * A RuntimeException carrying the note as its message, open to subclasses.
 */
package io.telrarel.orknux.server.chat

open class AgentRoundHalted(note: String) : RuntimeException(note)
