/*
 * Sealed base for goal refusals: a message plus named arguments for Refusal, empty by default.
 */
package io.telrarel.orknux.server.chat

import io.telrarel.orknux.server.graphql.Refusal

sealed class ChatGoalRefusedException(
    message: String,
    override val arguments: Map<String, Any?> = emptyMap(),
) : RuntimeException(message), Refusal
