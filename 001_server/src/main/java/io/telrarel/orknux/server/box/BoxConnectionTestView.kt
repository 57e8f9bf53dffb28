package io.telrarel.orknux.server.box

/**
 * What trying an address reports back.
 */
data class BoxConnectionTestView(
    val ok: Boolean,
    val message: String,
    val version: String?,
)
