package io.telrarel.orknux.connector.model

/** A tool the model asked to have run: the provider's id for the call, the tool's name and its JSON arguments. */
data class ToolCall(val id: String, val name: String, val arguments: String)
