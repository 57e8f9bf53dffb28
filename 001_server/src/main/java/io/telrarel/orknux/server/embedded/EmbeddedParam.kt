package io.telrarel.orknux.server.embedded

import io.telrarel.orknux.server.action.ValueType

/**
 * A param is optional unless marked required, and has no default unless defaultJson is set.
 */
data class EmbeddedParam(
    val name: String,
    val type: ValueType,
    val description: String,
    val required: Boolean = false,
    /** Default value as a JSON literal, or null. */
    val defaultJson: String? = null,
)
