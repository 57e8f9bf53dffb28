package io.telrarel.orknux.server.plugin

/**
 * One published release of a plugin as the marketplace reports it. [digest] is the
 * release's checksum; [available] tells whether the release is marked available.
 */
data class MarketplaceRelease(
    val version: String,
    val published: String,
    val replaced: String,
    val digest: String,
    val files: Int,
    val available: Boolean,
    val notes: String = "",
)
