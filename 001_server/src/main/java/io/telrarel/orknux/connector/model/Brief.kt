package io.telrarel.orknux.connector.model

/**
 * How one call is to be answered, beyond the conversation: the most tokens the answer may take,
 * whether it is read from the provider as a stream (so that a hang-up cuts it at once), whether
 * the model may reason first (its reasoning is then kept out of the answer) and at which effort
 * (`none`, `low`, `medium`, `high`, sent to the provider as `reasoning_effort`), and whether the
 * answer must be a JSON object.
 */
data class Brief(
    val maxTokens: Int? = null,
    val streaming: Boolean = false,
    val reasoning: Boolean = false,
    val jsonOutput: Boolean = false,
    val effort: String? = null,
)
