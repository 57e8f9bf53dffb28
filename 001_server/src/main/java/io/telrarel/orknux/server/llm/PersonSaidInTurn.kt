/*
 * Holds one utterance: its session, who said it, and the words.
 */
package io.telrarel.orknux.server.llm

data class PersonSaidInTurn(val sessionId: Long, val saidBy: String, val text: String)
