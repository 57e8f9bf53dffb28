package io.telrarel.orknux.server.embedded

/**
 * A tool is not read-only unless flagged, and reads and asks stay null when omitted.
 */
data class EmbeddedTool(
    val name: String,
    val description: String,
    val params: List<EmbeddedParam> = emptyList(),
    /** Copied to the ToolSpec summary. */
    val summary: String? = null,
    val reads: StoredReader? = null,
    val asks: StoredReader? = null,
    /** Copied to the ToolSpec. */
    val readOnly: Boolean = false,
)
