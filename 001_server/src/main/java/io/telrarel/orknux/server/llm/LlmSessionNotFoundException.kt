/*
 * Failure for an unknown LLM session id, carrying that id as its only argument.
 */
package io.telrarel.orknux.server.llm

import io.telrarel.orknux.server.graphql.Refusal

class LlmSessionNotFoundException(val id: Long) :
    RuntimeException("No LLM session with id $id"), Refusal {
    override val arguments: Map<String, Long> get() = mapOf("id" to id)
}
