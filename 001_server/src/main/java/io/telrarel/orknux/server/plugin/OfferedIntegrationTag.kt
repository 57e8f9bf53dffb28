package io.telrarel.orknux.server.plugin

/** A tag with its display label and a count. */
data class OfferedIntegrationTag(
    val tag: String,
    val label: String,
    val count: Int,
)
