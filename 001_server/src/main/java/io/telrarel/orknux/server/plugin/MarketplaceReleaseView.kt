package io.telrarel.orknux.server.plugin

/** A marketplace release without its digest. */
data class MarketplaceReleaseView(
    val version: String,
    val published: String,
    val replaced: String,
    val files: Int,
    val available: Boolean,
    val notes: String = "",
)
