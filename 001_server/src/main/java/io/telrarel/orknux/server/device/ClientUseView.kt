/*
 * Flat result of the clientUses query, with timestamps as strings and the link state computed at
 * query time.
 */
package io.telrarel.orknux.server.device

data class ClientUseView(
    val username: String,
    val displayName: String?,
    val kind: String,
    val client: String?,
    val name: String,
    val version: String?,
    val computer: String?,
    val firstSeen: String,
    val lastSeen: String,
    val connected: Boolean,
)
