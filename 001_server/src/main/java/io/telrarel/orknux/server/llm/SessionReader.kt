/*
 * Holds an everyone flag with person and chat strings as one value.
 */
package io.telrarel.orknux.server.llm

data class SessionReader(val everyone: Boolean, val person: String, val chat: String)
