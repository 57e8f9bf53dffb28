package io.telrarel.orknux.connector.model

/**
 * A tool offered to a model: what the provider is told ([name], [description], [parameters]),
 * plus what Orknux keeps about it for itself - the short phrase it is listed with, whether it only
 * reads, and the flags the chat's turn loop steers by.
 */
data class ToolSpec(
    val name: String,
    val description: String,
    val parameters: List<ToolParameterSpec> = emptyList(),
    /** A short phrase saying what the tool does, for listings where the description is too long. */
    val summary: String? = null,
    /** Whether the tool only reads, and changes nothing. */
    val readOnly: Boolean = false,
    /** Whether a call of it ends the model's turn. */
    val completesTurn: Boolean = false,
    /** Whether the tool is one of Orknux's own. */
    val builtIn: Boolean = false,
    /** Whether the person approves each call first. */
    val requiresApproval: Boolean = false,
    /** Whether the tool runs in modes where tools that change things are refused. */
    val alwaysAllowed: Boolean = false,
    /** Whether the tool hands back the result of the tool it stands in for. */
    val returns: Boolean = false,
    /** Whether the provider holds the model's arguments to the schema exactly, where it can. */
    val strict: Boolean = false,
)
